package com.lanteza.wms.mediareader.smil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.lanteza.io.MemoryRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

/**
 * Test of the SMIL list reader on a two-rendition switch held in memory.
 */
public class MediaListReaderSMILTest
{
	/**
	 * getBytes uses the platform charset; the text is ASCII only, so the bytes are the same under
	 * any ASCII-compatible default.
	 */
	private static final byte[] SMIL = ("<smil><head><meta name=\"title\" content=\"Two renditions\"/></head><body><switch>"
		+ "<video src=\"mp4:low.mp4\" system-bitrate=\"350000\" width=\"320\" height=\"180\"/>"
		+ "<video src=\"mp4:high.mp4\" system-bitrate=\"1200000\" width=\"1280\" height=\"720\"/>"
		+ "</switch></body></smil>").getBytes();

	// the reader's file reader class name is hidden (empty), so the test names one that holds the file
	public static class TestFileReader extends MemoryRandomAccessReader
	{
		public TestFileReader()
		{
			super(SMIL, 0, SMIL.length);
		}
	}

	@Test
	public void smilFileGivesNoSegmentsAsItsXPathsAreHidden()
	{
		// created by the media list reader factory from the application's reader list, as the stream's player does
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("smil", new MediaReaderItem("smil", MediaListReaderSMIL.class.getName()));
		// Every method of this instance returns null; a method with a primitive return type would
		// throw, so the reader must call none of them.
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class[] {IApplicationInstance.class}, (p, m, a) -> null);
		// The factory makes the reader from the class name registered for "smil"; the cast fails
		// if another class is registered.
		MediaListReaderSMIL reader = (MediaListReaderSMIL)MediaListReaderFactory.getInstance(appInstance, readers, "smil");
		reader.randomAccessReaderClass = TestFileReader.class.getName();
		reader.init(appInstance, null, "smil", "", "multi.smil", null);
		reader.open("", "multi.smil");
		assertTrue(reader.isOpen());
		// the file is read and parsed as XML; the title and rendition XPaths are empty strings, so no rendition is found
		assertEquals("multi.smil", reader.getMediaList().getName());
		assertNull(reader.getMediaList().getTitle());
		assertEquals(0, reader.getMediaList().getSegment().size());
		reader.close();
	}
}
