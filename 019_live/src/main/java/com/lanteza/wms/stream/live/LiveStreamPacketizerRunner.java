package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a live stream to its live stream packetizers on the handler thread pool, in order.
 */
public class LiveStreamPacketizerRunner implements Runnable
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

	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	private List<String> packetizerNames = new ArrayList<String>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	// only the names count: the packetizers are looked up (and created) in the stream map
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		packetizerNames.clear();
		packetizerNames.addAll(packetizers.keySet());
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
		if (execute)
			threadPool.execute(this);
	}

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
				cycleCount++;
				if (cycleCount <= maxCycleCount && packetQueue.size() > 0)
					holder = packetQueue.remove(0);
				else
				{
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

			for(String packetizerName : packetizerNames)
			{
				try
				{
					ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, true);
					if (packetizer == null)
						continue;

					if (holder.type == COMMAND_RESETSTREAM)
						packetizer.resetStream(stream);
					else
					{
						if (packetizer.getAndSetStartStream(stream) != stream)
							packetizer.startStream(stream);
						packetizer.handlePacket(stream, holder.packet);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run["+stream.getContextStr()+"/"+packetizerName+"]", e);
				}
			}
		}
	}
}
