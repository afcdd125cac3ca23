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
public class LiveStreamPacketizerRunner extends LiveStreamRunnerBase
{
	/**
	 * Volatile because it is replaced whole by a caller thread and read by the pool thread. A
	 * list, once set, is never changed here.
	 */
	private volatile List<String> packetizerNames = new ArrayList<String>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	// only the names count: the packetizers are looked up (and created) in the stream map
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		packetizerNames = new ArrayList<String>(packetizers.keySet());
	}

	@Override
	protected void process(boolean reset, AMFPacket packet)
	{
		for(String packetizerName : packetizerNames)
		{
			// A failure in one packetizer is logged, and the others still get the item.
			try
			{
				// Looked up by name for every item with create set to true. A null result skips
				// this packetizer for this item only.
				ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, true);
				if (packetizer == null)
					continue;

				if (reset)
					packetizer.resetStream(stream);
				else
				{
					if (packetizer.getAndSetStartStream(stream) != stream)
						packetizer.startStream(stream);
					packetizer.handlePacket(stream, packet);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run["+stream.getContextStr()+"/"+packetizerName+"]", e);
			}
		}
	}
}
