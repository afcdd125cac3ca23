package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.MemoryRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

public class MediaReaderMP3Test
{
	// the file the reader is given: the reader's own class name is hidden (empty), so the test names this one
	static byte[] data;

	public static class TestFileReader extends MemoryRandomAccessReader
	{
		public TestFileReader()
		{
			super(data, 0, data.length);
		}
	}

	// the application instance and the stream the reader is made for: the stream map is real, the vhost gives a real I/O scheduler
	private static Object standIn(Class<?> type, IOScheduler scheduler)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) -> {
			Class<?> r = m.getReturnType();
			switch (m.getName())
			{
			case "getIOScheduler":
				return scheduler;
			case "getVHost":
				return standIn(IVHost.class, scheduler);
			case "getDvrProperties":
				return new WMSProperties();
			case "getStreams":
				return new MediaStreamMap((IApplicationInstance)standIn(IApplicationInstance.class, scheduler));
			}
			return r == boolean.class ? Boolean.FALSE : r.isPrimitive() && r != void.class ? Integer.valueOf(0) : null;
		});
	}

	// opens the reader as the stream's player does: the reader factory, init (which creates the file reader), open
	private static MediaReaderMP3 open(byte[] file, IOScheduler scheduler)
	{
		return open(file, scheduler, (IMediaStream)standIn(IMediaStream.class, scheduler));
	}

	private static MediaReaderMP3 open(byte[] file, IOScheduler scheduler, IMediaStream stream)
	{
		data = file;
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("mp3", new MediaReaderItem("mp3", MediaReaderMP3.class.getName()));
		IApplicationInstance appInstance = (IApplicationInstance)standIn(IApplicationInstance.class, scheduler);
		MediaReaderMP3 reader = (MediaReaderMP3)MediaReaderFactory.getInstance(appInstance, readers, "mp3");
		reader.randomAccessReaderClass = TestFileReader.class.getName();
		reader.init(appInstance, stream, "mp3:tone", "", "tone");
		reader.open(null, null);
		return reader;
	}

	private static IOScheduler scheduler()
	{
		IOScheduler scheduler = new IOScheduler();
		scheduler.init(1);
		return scheduler;
	}

	private static byte[] tone() throws Exception
	{
		try (InputStream in = MediaReaderMP3Test.class.getResourceAsStream("/media/tone-32k-128.mp3"))
		{
			return in.readAllBytes();
		}
	}

	@Test
	public void framesGiveCountDurationAndAudioTag() throws Exception
	{
		// 128 byte ID3v2 tag, 29 frames of 576 bytes (MPEG-1 layer III, 128 kbit/s, 32 kHz, mono), 128 byte ID3v1 tag
		IOScheduler scheduler = scheduler();
		MediaReaderMP3 reader = open(tone(), scheduler);
		assertEquals(128, reader.headerOffset);
		assertEquals(128, reader.tailOffset);
		assertEquals(29, reader.maxFrames);
		// 29 * 1152 samples at 32 kHz
		assertEquals(1044, reader.getDuration());
		assertEquals(1, reader.channels);
		// FLV audio tag byte: MP3, 44 kHz rate bits (32 kHz and up), 16 bit, mono
		assertEquals(0x2e, reader.packetHeader[0] & 0xFF);
		assertEquals(1, reader.getMetadata().size());
		reader.close();
		scheduler.terminate();
	}

	@Test(timeout = 5000)
	public void readerMadeForNoStreamReadsTheFrames() throws Exception
	{
		// no stream, so no vhost I/O scheduler: the file reader reads on the reader's own thread
		MediaReaderMP3 reader = open(tone(), null, null);
		assertEquals(29, reader.maxFrames);
		assertEquals(1044, reader.getDuration());
		reader.close();
	}

	@Test
	public void seekLandsOnTheNextFrameHeader() throws Exception
	{
		IOScheduler scheduler = scheduler();
		MediaReaderMP3 reader = open(tone(), scheduler);
		// 200 ms is byte 128 + 16704 * 200 / 1044 = 3328 of the file; the next frame (the 7th) starts at 128 + 6 * 576
		PlaylistSeekResult result = reader.seek(200, 0);
		assertEquals(128 + 6 * 576, ((MP3StreamPosition)result.getStreamPos()).getFilePos());
		assertEquals(200, result.getResultTimecode());
		// past the end: the end of the frames
		assertEquals(128 + 29 * 576, ((MP3StreamPosition)reader.seek(5000, 0).getStreamPos()).getFilePos());
		reader.close();
		scheduler.terminate();
	}

	@Test(timeout = 5000)
	public void truncatedFileIsRejected() throws Exception
	{
		// the ID3v2 tag and half of the first frame
		IOScheduler scheduler = scheduler();
		MediaReaderMP3 reader = open(Arrays.copyOf(tone(), 128 + 300), scheduler);
		assertNull(reader.getMetadata());
		assertEquals(0, reader.getDuration());
		reader.close();
		scheduler.terminate();
	}
}
