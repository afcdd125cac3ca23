package com.lanteza.wms.mediareader.h264.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.UnsupportedEncodingException;

import org.junit.Test;

import com.lanteza.io.MemoryRandomAccessReader;

/**
 * Tests of the QuickTime box walker on a small MP4 held in memory.
 */
public class QTUtilsTest
{
	@Test(timeout = 5000)
	public void mp4StopsAtTheFirstBoxType()
	{
		// ftyp (isom), then an empty moov: the box size is read, its type is decoded with a hidden (empty) charset name
		byte[] mp4 = {
			0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm',
			0, 0, 0, 8, 'm', 'o', 'o', 'v'};
		// The reader covers the whole array: 28 bytes, a 20 byte ftyp box followed by an 8 byte
		// moov box.
		MemoryRandomAccessReader reader = new MemoryRandomAccessReader(mp4, 0, mp4.length);
		reader.open();
		QTParseContext context = new QTParseContext();
		context.setIndexFilePtr(reader);
		try
		{
			QTUtils.parseQTMediaContainer(reader, mp4.length, context);
			fail("the box type can't be decoded");
		}
		catch (Exception e)
		{
			// The exact class is compared, so a subclass of UnsupportedEncodingException would
			// fail this test.
			assertEquals(UnsupportedEncodingException.class, e.getClass());
			// the size and type of the first box were read
			assertEquals(8, reader.getFilePointer());
		}
	}
}
