/*
 * Checks that loadSettings accepts a numeric JSON value for the managed delivery delay.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import org.junit.Test;

/** RTP stream settings read from a JSON stream context. */
public class RTPStreamContextTest
{
	@Test
	public void numericManagedDeliveryDelayIsRead()
	{
		RTPStreamContext context = new RTPStreamContext();
		// The key is the string Base64.getChars returns for these arguments; the value is a JSON
		// number, not a string.
		context.loadSettings(new JSON("{\"" + Base64.getChars(1107 / 187, "") + "\": 40}"));
		assertEquals(40, context.udpManagedDeliveryDelay.get(-1).intValue());
	}
}
