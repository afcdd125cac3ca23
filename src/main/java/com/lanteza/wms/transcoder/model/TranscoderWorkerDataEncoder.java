/*
 * Forwards pass-through data and onMetadata packets for one transcoder destination. The add
 * methods queue a holder under the shared session lock and call runIfNeeded. run then drains the
 * queue from the head and sends each holder outside the lock. Plain data packets go to the
 * session's packet sorter when one exists, wrapped for the sort adder worker taken in init.
 * Otherwise they go straight to the destination's publisher. After each holder, run also asks the
 * session destination to send an onMetadata update.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long lastTimecode = -1;
	/**
	 * Pending work in arrival order, appended by the add methods and removed from the head by run,
	 * both only while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameHolders = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	private ITranscoderWorkerSorterSender sorterSender = null;

	public TranscoderWorkerDataEncoder()
	{
		super();
	}

	public void init(LiveStreamTranscoder transcoder, TranscoderStreamDestinationData destData)
	{
		// super.init must run first, because transcodingSession is read on the following lines.
		super.init(transcoder);
		this.destinationName = destData.getDestination().getName();
		sessionData = this.transcodingSession.getSessionData();
		sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
		// Target that the packet sorter hands wrapped data packets back to in
		// sendPassThroughPacket.
		this.sorterSender = this.transcodingSession.getSortAdderWorker(this.destinationName);
		// This is the same session-data lock object the sort adder worker uses, so queueing here
		// and there is serialized together.
		this.lock = sessionData.getLock();
		this.passThrough = destData.isPassThrough();
		this.destinationData = destData;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isRawFrame)
	{
		// The holder carries only the metadata packet, its timecode and the raw-frame flag, so run
		// sends it through sendPassThroughOnMetadataPacket.
		synchronized (this.lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet, timecode, isRawFrame));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized (this.lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetadata packets are dropped on this path and are accepted only through the two
		// metadata methods above.
		if (!FLVUtils.isOnMetadataPacket(packet))
		{
			synchronized (this.lock)
			{
				frameHolders.add(new TranscoderEncodeFrameHolder(packet));
				runIfNeeded();
			}
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (this.lock)
		{
			if (!active)
				return false;
			// An inactive worker reports no work even when holders are still queued, so they stay
			// until it is active again.
			return (frameHolders.size() > 0);
		}
	}

	public String getName()
	{
		return this.destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isRawFrame)
	{
		boolean success = false;
		try
		{
			sessionDestination.updateOnMetadata(packet, timecode, isRawFrame);
			success = true;
		}
		catch (Exception e)
		{
			// Failures are logged and turned into a false return, so one bad packet does not stop
			// the run loop.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(1301 / 232, "") + this.destinationName + Base64.getChars(10 - 20, ""), e);
		}
		return success;
	}
	
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean success = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// The holder is tagged 18, which the sort adder's run routes to addData, and it
				// returns through sorterSender. The packet's bytes go in as a single fragment from
				// offset 0 for getSize bytes.
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 18, packet.getAbsTimecode(),
						packet.extraDataClone());
				holder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(this.destinationName, holder);
			}
			else
			{
				// Without a sorter the packet is written directly, under the destination's own
				// lock so publisher replacement cannot interleave.
				synchronized (this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode(), packet.extraDataClone());
				}
			}
			// Also true when no publisher is attached and the packet was silently skipped.
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 482 / 93) + this.destinationName + JSON.endsWith("", 3 + 6), e);
		}
		return success;
	}

	@Override
	public void run()
	{
		int exceedCount = 0;
		while (true)
		{
			try
			{
				boolean done = false;
				TranscoderEncodeFrameHolder frameHolder = null;
				synchronized (this.lock)
				{
					// Each run pops at most maxCycleCount + 1 holders; with maxCycleCount 10,
					// exceedCount passes the check at 0 through 10, giving 11 pops before the run
					// ends.
					if (this.active && exceedCount <= maxCycleCount)
					{
						if (frameHolders.size() > 0)
						{
							frameHolder = frameHolders.remove(0);
							exceedCount++;
						}
						else
							done = true;
					}
					else
						done = true;

					if (done)
					{
						// isRunning is cleared and runIfNeeded is called while still holding lock,
						// so any add made in between sees a consistent state.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// Sending happens outside lock so producers are not blocked by publisher or sorter
				// work. A holder may carry a packet, a metadata packet, or neither.
				if (frameHolder.packet != null)
					sendPassThroughPacket(frameHolder.packet);
				if (frameHolder.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(frameHolder.onMetadataPacket, frameHolder.timecode, frameHolder.isSetDataFrame);
				// Called after every holder, including plain data packets.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", -39 - -45), e);
			}
		}
	}

	public boolean isPassThrough()
	{
		return this.passThrough;
	}
}
