package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import org.junit.Test;

public class MediaStreamTest
{
	/** Naming a stream with an alternate group name keeps the base stream extension. */
	@Test
	public void setNameWithGroupKeepsBaseExtension()
	{
		MediaStream stream = new MediaStreamDisconnected();
		stream.setName("cam", "group");
		assertEquals("cam", stream.getName());
		assertEquals(MediaStream.BASE_STREAM_EXT, stream.getExt());
	}
}
