package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues the packets and timecode resets of a live stream and hands them, in order, to the subclass's
 * targets on the handler thread pool, at most maxCycleCount of them a run.
 */
public abstract class LiveStreamRunnerBase implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	class PacketHolder
	{
		int type = COMMAND_PACKET;
		AMFPacket packet = null;

		public PacketHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
	}

	protected ThreadPool threadPool = null;
	protected IMediaStream stream = null;
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True while a run is queued or running. It keeps to one run per runner at a time, which keeps
	 * items in order.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Items handled per run before the run gives up the pool thread and resubmits itself.
	 */
	private int maxCycleCount = 20;

	public LiveStreamRunnerBase(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(new PacketHolder(COMMAND_PACKET, packet));
	}

	public void resetTimecodes()
	{
		queue(new PacketHolder(COMMAND_RESETSTREAM, null));
	}

	private void queue(PacketHolder holder)
	{
		boolean execute = false;
		synchronized(lock)
		{
			packetQueue.add(holder);
			if (!scheduled)
			{
				scheduled = true;
				execute = true;
			}
		}
		// Submitted outside the lock so the pool call never holds it.
		if (execute)
			threadPool.execute(this);
	}

	/**
	 * Hands one queued item to the targets: a timecode reset, or a packet.
	 */
	protected abstract void process(boolean reset, AMFPacket packet);

	@Override
	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			PacketHolder holder = null;
			boolean rescheduled = false;
			synchronized(lock)
			{
				// Counted before the check, so with 20 a run takes at most 20 items and leaves on
				// the 21st pass.
				cycleCount++;
				if (cycleCount <= maxCycleCount && packetQueue.size() > 0)
					holder = packetQueue.remove(0);
				else
				{
					// Decided under the same lock queue() uses. An item added as this run ends is
					// either picked up by the resubmitted run or starts a new one, so it is never
					// stranded.
					scheduled = packetQueue.size() > 0;
					rescheduled = scheduled;
				}
			}

			if (holder == null)
			{
				if (rescheduled)
					threadPool.execute(this);
				break;
			}

			// Runs outside the lock so producers are not blocked while targets work.
			process(holder.type == COMMAND_RESETSTREAM, holder.packet);
		}
	}
}
