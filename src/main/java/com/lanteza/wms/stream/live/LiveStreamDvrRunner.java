/*
 * Fans each queued item of a live stream out to every nDVR recorder in its map. It relies on
 * LiveStreamRunnerBase, which calls process one item at a time on the thread pool. A reset item
 * reaches each recorder as resetStream, and a packet item as an optional startStream followed by
 * handlePacket.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the packets of a live stream to its nDVR recorders on the handler thread pool, in order.
 */
public class LiveStreamDvrRunner extends LiveStreamRunnerBase
{
	private Map<String, ILiveStreamDvrRecorder> dvrs = new HashMap<String, ILiveStreamDvrRecorder>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> dvrs)
	{
		// The map is copied, so later changes to the caller's map do not change which recorders
		// process walks.
		this.dvrs = new HashMap<String, ILiveStreamDvrRecorder>(dvrs);
	}

	@Override
	protected void process(boolean reset, AMFPacket packet)
	{
		for(Map.Entry<String, ILiveStreamDvrRecorder> entry : dvrs.entrySet())
		{
			try
			{
				ILiveStreamDvrRecorder recorder = entry.getValue();
				if (reset)
					recorder.resetStream(stream);
				else
				{
					// startStream runs only when the recorder's previous start stream is not this
					// stream. A recorder already started on this stream just gets the packet.
					if (recorder.getAndSetStartStream(stream) != stream)
						recorder.startStream(stream);
					recorder.handlePacket(stream, packet);
				}
			}
			catch (Exception e)
			{
				// A failure in one recorder is logged with the stream context and recorder name,
				// and the loop goes on to the others.
				WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("LiveStreamDvrRunner.run["+stream.getContextStr()+"/"+entry.getKey()+"]", e);
			}
		}
	}
}
