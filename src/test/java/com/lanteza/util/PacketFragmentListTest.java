package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketFragmentListTest
{
	// a chunk made of a header, a range of a sample buffer and a trailer, read as one run of bytes
	@Test
	public void readsAcrossFragments()
	{
		byte[] sample = {9, 9, 10, 11, 12, 9};
		PacketFragmentList list = new PacketFragmentList();
		list.addPacketFragment(new PacketFragment(new byte[] {1, 2, 3}));
		list.addPacketFragment(new PacketFragment(sample, 2, 3));
		// An empty fragment adds no bytes but still counts as a fragment. So 3 + 3 + 0 + 2 gives
		// size 8 over 4 fragments.
		list.addPacketFragment(new PacketFragment(new byte[0]));

		PacketFragmentList trailer = new PacketFragmentList();
		trailer.addPacketFragment(new PacketFragment(new byte[] {7, 20, 21}, 1, 2));
		list.addPacketFragments(trailer);

		assertEquals(8, list.size());
		assertEquals(4, list.getFragments().size());
		assertArrayEquals(new byte[] {1, 2, 3, 10, 11, 12, 20, 21}, list.toByteArray());

		// Sizes are read from the fragments each time. Cutting the second fragment to 1 byte drops
		// the size from 8 to 6 without any call on the list.
		list.getFragments().get(1).setLen(1);
		assertEquals(6, list.size());
		assertArrayEquals(new byte[] {1, 2, 3, 10, 20, 21}, list.toByteArray());
	}

	// the reader walks the fragments byte by byte, skips across their borders and stops at the total length
	@Test
	public void readerSkipsAndReadsAcrossFragments()
	{
		PacketFragmentList list = new PacketFragmentList();
		list.addPacketFragment(new PacketFragment(new byte[] {1, 2}));
		list.addPacketFragment(new PacketFragment(new byte[] {0, 3, 4, 5, 0}, 1, 3));
		list.addPacketFragment(new PacketFragment(new byte[] {6, 7, 8}));

		PacketFragmentListReader reader = new PacketFragmentListReader(list.getFragments(), list.size());
		assertEquals(1, reader.getByte());
		// After byte 1, skip(2) passes byte 2 and then 3, the first byte of the second fragment,
		// so it crosses a border.
		reader.skip(2);
		assertEquals(4, reader.getByte());
		byte[] dst = new byte[3];
		reader.get(dst);
		assertArrayEquals(new byte[] {5, 6, 7}, dst);
		// Consumed bytes are 1 + 2 + 1 + 3 = 7, which leaves 8 - 7 = 1.
		assertEquals(7, reader.count());
		assertEquals(1, reader.remaining());

		// Trimming to 4 bytes keeps {1, 2}, cuts the second fragment down to 3, 4, and drops the
		// third fragment.
		PacketFragmentListReader.trim(list.getFragments(), 4);
		assertEquals(2, list.getFragments().size());
		assertArrayEquals(new byte[] {1, 2, 3, 4}, list.toByteArray());
	}
}
