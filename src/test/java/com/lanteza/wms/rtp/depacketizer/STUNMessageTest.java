/*
 * Builds a STUN binding request with username, priority and fingerprint attributes, then checks
 * fingerprint validation and a parse-and-serialize round trip.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import org.junit.Test;

/** STUN binding requests (RFC 5389): attribute values are padded to four bytes. */
public class STUNMessageTest
{
	private static byte[] request()
	{
		STUNMessage stun = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST);
		stun.addAttributeUsername("abcd:efgh"); // nine bytes, three bytes padding
		stun.addAttributePriority(1000);
		stun.addAttributeFingerprint();
		return stun.serialize();
	}

	@Test
	public void fingerprintAfterOtherAttributesIsChecked()
	{
		byte[] msg = request();
		assertTrue(STUNMessage.isSTUNMessageValid(msg, 0, msg.length, "pw"));
		// The last byte belongs to the fingerprint, the final attribute; flipping one bit there
		// must fail validation.
		msg[msg.length - 1] ^= 1;
		assertFalse(STUNMessage.isSTUNMessageValid(msg, 0, msg.length, "pw"));
	}

	@Test
	public void parsedMessageHasTheSameAttributes()
	{
		byte[] msg = request();
		STUNMessage stun = STUNMessage.parseSTUNMessage(msg, 0, msg.length);
		assertEquals(3, stun.getAttributes().size());
		// Byte-for-byte equality shows that the username's padding survives parsing.
		assertArrayEquals(msg, stun.serialize());
	}
}
