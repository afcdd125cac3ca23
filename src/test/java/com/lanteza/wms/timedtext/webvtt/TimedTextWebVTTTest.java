package com.lanteza.wms.timedtext.webvtt;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A WebVTT cue serialized and read back keeps its times and its text, accented and non-Latin letters included.
 */
public class TimedTextWebVTTTest
{
	@Test
	public void serializedCueKeepsNonAsciiText()
	{
		TimedTextWebVTT cue = TimedTextWebVTT.deserialize(new TimedTextWebVTT(1000, 3500, "Caf\u00e9 \u6771\u4eac").serialize());

		assertEquals(1000, cue.getStartTime());
		assertEquals(3500, cue.getEndTime());
		assertEquals("Caf\u00e9 \u6771\u4eac", cue.getText());
	}
}
