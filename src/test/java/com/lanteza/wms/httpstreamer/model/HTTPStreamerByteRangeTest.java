/*
 * Checks two byte-range rules: an open-ended range absorbing a later range when merged, and a
 * response body cut down to a range that starts at zero.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import org.apache.mina.common.IoSession;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HTTPStreamerByteRangeTest
{
	@Test
	public void openEndedRangeMergesLaterRange()
	{
		HTTPStreamerByteRange open = new HTTPStreamerByteRange();
		open.setRangeStart(100);
		HTTPStreamerByteRange later = new HTTPStreamerByteRange();
		later.setRangeStart(500);
		later.setRangeLen(10);
		assertTrue(open.testForOverlapAndExtend(later));
		// The merged range stays open-ended, with length -1.
		assertEquals(-1L, open.getRangeLen());
	}

	@Test
	public void rangeFromZeroShorterThanBodyIsPartial() throws Exception
	{
		HTTPStreamerByteRange range = new HTTPStreamerByteRange();
		range.setRangeLen(10);
		RtmpResponseMessage message = new RtmpResponseMessage("");
		// The empty service only makes the adapter concrete, so setResponseBody can be called.
		HTTPStreamerAdapterBase adapter = new HTTPStreamerAdapterBase() {
			public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) {}
		};
		int sent = adapter.setResponseBody(new byte[100], range, new HTTPStreamerResponse(message));
		// Only 10 of the 100 body bytes go out, with status 206 Partial Content.
		assertEquals(10, sent);
		assertEquals(206, message.getResponseCode());
	}
}
