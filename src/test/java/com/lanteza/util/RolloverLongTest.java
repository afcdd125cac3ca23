package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RolloverLongTest
{
	// RTP timestamps (32 bits) keep counting across the wrap, forward and back
	@Test
	public void extendsA32BitTimestampAcrossTheWrap()
	{
		RolloverLong timestamp = new RolloverLong(32);
		timestamp.set(0xffffff00L);
		assertEquals(0xffffff00L, timestamp.get());
		// A jump from near the top down to a small value counts as a wrap, so 0x100 after
		// 0xffffff00 reads as 0x1_00000100.
		timestamp.set(0x00000100L);
		assertEquals(0x100000100L, timestamp.get());
		// A large jump back goes into the earlier turn rather than forward a whole turn.
		timestamp.set(0xfffffff0L);
		assertEquals(0xfffffff0L, timestamp.get());
		timestamp.set(0x00000010L);
		assertEquals(0x100000010L, timestamp.get());
		timestamp.set(0x00000005L);
		assertEquals(0x100000005L, timestamp.get());
	}

	// MPEG-TS PTS (33 bits) placed in the system time's turn, then stepping by frame durations
	@Test
	public void takesHighBitsAndAbsoluteValues()
	{
		RolloverLong pts = new RolloverLong(33);
		// 0x6_00000000 is 3 × 2^33, so the value lands in turn 3. The next wrap then moves it to
		// turn 4 (0x8_00000000).
		pts.setHighBits(0x600000000L);
		pts.set(0x1fffffff0L);
		assertEquals(0x7fffffff0L, pts.get());
		pts.set(0x000000100L);
		assertEquals(0x800000100L, pts.get());
		// setAbs sets the extended value directly. The next 33 bit set, 0x100 + 6006, then stays
		// in turn 4.
		pts.setAbs(pts.get() + 3003);
		pts.set(0x000000100L + 3003 + 3003);
		assertEquals(0x800000100L + 6006, pts.get());
	}
}
