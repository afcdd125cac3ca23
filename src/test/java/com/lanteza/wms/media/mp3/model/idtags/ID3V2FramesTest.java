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

	@Test
	public void fieldEndingAtTheBodyEndIsRead()
	{
		// encoding, language, time stamp format, content type, then "x" at 1 and "y" at 2
		byte[] body = {3, 'a', 'b', 'c', 2, 1, 'x', 0, 0, 0, 0, 1, 'y', 0, 0, 0, 0, 2};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals(2, frame.getContentDescriptors().get(1).getTimecode());

		// buffer size, embedded flag, offset to the next tag
		byte[] rbuf = {0, 0, 100, 1, 0, 0, 0, 7};
		ID3V2FrameRecommendedBufferSize bufferSize = new ID3V2FrameRecommendedBufferSize();
		bufferSize.deserializeBody(rbuf, 0, rbuf.length);
		assertEquals(7, bufferSize.getOffsetToNextTag());
	}
}
