package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class H264SEIMessagesTest
{
	// a frame of 4 byte length prefixed NAL units: an SEI with one user data message (type 4, 3 bytes), then an IDR slice
	private static final byte[] FRAME = {
		0, 0, 0, 7, 0x06, 0x04, 0x03, 0x11, 0x22, 0x33, (byte)0x80,
		0, 0, 0, 3, 0x65, (byte)0x88, (byte)0x84};

	@Test
	public void seiMessagesAreReadFromTheFrame()
	{
		// The last argument is the size of each NAL unit's length prefix.
		H264SEIMessages messages = H264SEIMessages.extractSEIMessages(FRAME, 0, FRAME.length, 4);
		assertEquals(1, messages.getMessageCount());
		H264SEIMessage message = messages.getMessage(0);
		assertEquals(4, message.getPayloadType());
		assertEquals(3, message.getPayloadLen());
		// The payload offset points into the buffer that was parsed: offset + 1 is the second
		// payload byte, 0x22.
		assertEquals(0x22, message.getPayloadBuffer()[message.getPayloadOffset() + 1]);
	}

	@Test
	public void addedMessageIsWrittenIntoOneSeiUnitBeforeTheSlice()
	{
		H264SEIMessages messages = H264SEIMessages.extractSEIMessages(FRAME, 0, FRAME.length, 4);
		// a payload of 00 00 01 must get an emulation prevention byte in the NAL unit
		byte[] payload = {0x00, 0x00, 0x01};
		messages.addMessage(new H264SEIMessage(5, payload, 0, payload.length));
		byte[] frame = messages.injectSEIMessages(FRAME, 0, FRAME.length, 4).toByteArray();

		// SEI: header, (4, 3, 11 22 33), (5, 3, 00 00 03 01), trailing bits; then the slice unchanged
		byte[] expected = {
			0, 0, 0, 13, 0x06, 0x04, 0x03, 0x11, 0x22, 0x33, 0x05, 0x03, 0x00, 0x00, 0x03, 0x01, (byte)0x80,
			0, 0, 0, 3, 0x65, (byte)0x88, (byte)0x84};
		assertEquals(toHex(expected), toHex(frame));

		H264SEIMessages again = H264SEIMessages.extractSEIMessages(frame, 0, frame.length, 4);
		assertEquals(2, again.getMessageCount());
		// On extraction the escape byte is removed, so the third payload byte reads 01 again.
		assertEquals(1, again.getMessage(1).getPayloadBuffer()[again.getMessage(1).getPayloadOffset() + 2]);
	}

	private static String toHex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}
}
