package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FramesTest
{
	@Test
	public void textFrameEndsAtItsSizeNotAtTheBufferEnd()
	{
		// two text frames, the first one's value has no trailing zero
		byte[] buf = {'A', 'B', 'C', 'D', 0, 0, 0, 4, 0, 0, 3, 'o', 'n', 'e',
			'A', 'B', 'C', 'D', 0, 0, 0, 4, 0, 0, 3, 't', 'w', 'o'};
		ID3DeserializeFrameResult result = ID3V2FrameBase.deserializeFrame(buf, 0, buf.length);
		assertEquals(14, result.len);
		assertEquals("one", ((ID3V2FrameTextInformation)result.frame).getValue());
	}
}
