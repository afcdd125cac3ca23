/*
 * Checks that RTPDePacketizerWrapperPacketSorter hands each packet to its wrapped depacketizer
 * only once, even when that depacketizer throws. A proxy records the sequence number it receives
 * and throws for number 1.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Packets the sorter hands on, in order, after its buffer time (500 ms by default). */
public class RTPDePacketizerWrapperPacketSorterTest
{
	@Test
	public void aPacketTheDepacketizerFailsOnIsNotHandedOnAgain() throws Exception
	{
		final List<Integer> delivered = Collections.synchronizedList(new ArrayList<Integer>());
		IRTPDePacketizer failing = (IRTPDePacketizer)Proxy.newProxyInstance(IRTPDePacketizer.class.getClassLoader(), new Class<?>[]{IRTPDePacketizer.class}, (p, m, a) -> {
			if (m.getName().equals("handleRTPPacket"))
			{
				// The packet array is the third argument; byte 3 is the low byte of the RTP
				// sequence number.
				int seq = ((byte[])a[2])[3];
				delivered.add(seq);
				if (seq == 1)
					throw new IllegalStateException("bad packet");
			}
			return null;
		});
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(failing);
		RTPTrack track = new RTPTrack("trackID=1");
		for (int seq = 1; seq <= 2; seq++)
		{
			byte[] packet = new byte[12];
			packet[0] = (byte)0x80;
			packet[3] = (byte)seq;
			sorter.handleRTPPacket(null, track, packet, 0, packet.length);
			// Longer than the 500 ms buffer time, so each packet is handed on before the next
			// arrives.
			Thread.sleep(800);
		}
		sorter.shutdown(track);
		synchronized (delivered)
		{
			// Read under the list's lock, as synchronizedList requires for subList; capping at ten
			// entries bounds the output, and any entry beyond 1 and 2 fails.
			assertEquals(List.of(1, 2), delivered.subList(0, Math.min(delivered.size(), 10)));
		}
	}
}
