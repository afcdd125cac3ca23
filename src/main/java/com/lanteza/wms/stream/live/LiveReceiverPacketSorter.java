package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Puts the audio, video and data packets of a live stream back into timecode order. Each kind arrives in
 * order on its own; a packet leaves the sorter once it has the lowest timecode of all waiting heads and
 * either every kind has a packet waiting or it has waited for the sort buffer time.
 */
public class LiveReceiverPacketSorter
{
	class SortItem
	{
		AMFPacket packet = null;
		long receivedTime = 0;

		SortItem(AMFPacket packet, long receivedTime)
		{
			this.packet = packet;
			this.receivedTime = receivedTime;
		}
	}

	/**
	 * One FIFO per kind. Each kind arrives in timecode order, so only the three heads ever need
	 * comparing.
	 */
	private LinkedList<SortItem> audioPackets = new LinkedList<SortItem>();
	private LinkedList<SortItem> videoPackets = new LinkedList<SortItem>();
	private LinkedList<SortItem> dataPackets = new LinkedList<SortItem>();
	/**
	 * Queues are checked in the order audio, video, data. The comparison is strict, so on equal
	 * head timecodes the earlier queue's packet leaves first.
	 */
	private List<LinkedList<SortItem>> queues = new ArrayList<LinkedList<SortItem>>();

	public LiveReceiverPacketSorter()
	{
		queues.add(audioPackets);
		queues.add(videoPackets);
		queues.add(dataPackets);
	}

	public void addPacket(AMFPacket packet, long receivedTime)
	{
		switch (packet.getType())
		{
		case IVHost.CONTENTTYPE_AUDIO:
			addAudio(packet, receivedTime);
			break;
		case IVHost.CONTENTTYPE_VIDEO:
			addVideo(packet, receivedTime);
			break;
		// Every type other than audio or video is sorted as data.
		default:
			addData(packet, receivedTime);
			break;
		}
	}

	public void addAudio(AMFPacket packet, long receivedTime)
	{
		audioPackets.add(new SortItem(packet, receivedTime));
	}

	public void addVideo(AMFPacket packet, long receivedTime)
	{
		videoPackets.add(new SortItem(packet, receivedTime));
	}

	public void addData(AMFPacket packet, long receivedTime)
	{
		dataPackets.add(new SortItem(packet, receivedTime));
	}

	/**
	 * Takes out the packets that are ready at time now, in timecode order.
	 */
	public List<AMFPacket> getPackets(long now, long sortBufferTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		while (true)
		{
			LinkedList<SortItem> first = null;
			boolean allWaiting = true;
			for (LinkedList<SortItem> queue : queues)
			{
				if (queue.isEmpty())
				{
					allWaiting = false;
					continue;
				}
				if (first == null || queue.getFirst().packet.getAbsTimecode() < first.getFirst().packet.getAbsTimecode())
					first = queue;
			}

			// All three queues are empty.
			if (first == null)
				break;
			// If a kind has nothing waiting, a lower timecode could still arrive there, so the
			// head waits until it is sortBufferTime old. Example: received at 1000 with buffer
			// 500, it leaves once now reaches 1500.
			if (!allWaiting && now - first.getFirst().receivedTime < sortBufferTime)
				break;
			ret.add(first.removeFirst().packet);
		}
		// Empty when nothing is ready yet.
		return ret;
	}
}
