/*
 * Video processor for one PID: it overrides handlePESData so that each PES payload is passed to
 * the listener's videoAvailable.
 */
package com.lanteza.wms.transport.mpeg2;

public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2VideoPacketProcessor(int PID, IMPEG2StreamListener listener)
	{
		this.PID = PID;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int length, MPEG2PESPacket.PESHeader header)
	{
		// A missing listener or an empty payload is dropped without any callback.
		if (listener != null && length > 0)
			listener.videoAvailable(currentPacket, length, header);
	}
}
