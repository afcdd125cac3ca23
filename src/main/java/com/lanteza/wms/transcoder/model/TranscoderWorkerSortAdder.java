/*
 * Drains a queue of sorted packet holders for one destination into that destination's publisher.
 * The packet sorter calls addSorterPacket, which appends under the session-data lock. run pops
 * holders one at a time and picks the publisher method by packet type: 9 video, 8 audio, 18 data.
 * Each add method streams the holder's fragments as a single publisher packet under the
 * destination lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * FIFO guarded by lock. It is appended by addSorterPacket and emptied from the head by run.
	 */
	List<TranscoderPacketSorterHolder> holderQueue = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	public TranscoderWorkerSortAdder()
	{
		super();
	}

	public void init(LiveStreamTranscoder transcoder, TranscoderStreamDestination destination)
	{
		super.init(transcoder);
		this.destinationName = destination.getName();
		sessionData = this.transcodingSession.getSessionData();
		sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
		this.lock = sessionData.getLock();
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (this.lock)
		{
			if (!active)
				return false;
			return (holderQueue.size() > 0);
		}
	}

	@Override
	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		// This only enqueues and does not call runIfNeeded, so draining depends on the base class
		// dispatching run when isWorkWaiting is true.
		synchronized (this.lock)
		{
			holderQueue.add(holder);
		}
	}

	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{
		boolean success = false;
		try
		{
			Publisher publisher = null;
			// Holding the destination lock for the whole start-and-append sequence keeps a frame's
			// fragments contiguous in the publisher.
			synchronized (this.sessionDestination.getLock())
			{
				publisher = this.sessionDestination.getPublisher();
				if (publisher != null)
				{
					// The first argument is the fragment list's size, passed with the holder's
					// timecode and extra data, before the fragments are appended one by one.
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					// The raw double cast only re-types the internal fragment list so it can be
					// iterated as IPacketFragment.
					List<IPacketFragment> fragments = (List<IPacketFragment>) (List) holder.fragmentList.getFragmentsInternal();
					for (IPacketFragment packet : fragments)
					{
						byte[] b = packet.getBuffer();
						int offs = packet.getOffset();
						int len = packet.getLen();
						publisher.addVideoDataInc(b, offs, len);
					}
				}
				// Also set when no publisher is attached, so a dropped frame still returns true.
				success = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.getChars(598 / 185, "") + this.destinationName + JSON.endsWith("", 743 / 111), e);
		}
		return success;
	}

	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{
		boolean success = false;
		try
		{
			Publisher publisher = null;
			synchronized (this.sessionDestination.getLock())
			{
				publisher = this.sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					List<IPacketFragment> fragments = (List<IPacketFragment>) (List) holder.fragmentList.getFragmentsInternal();
					for (IPacketFragment packet : fragments)
					{
						byte[] b = packet.getBuffer();
						int offs = packet.getOffset();
						int len = packet.getLen();
						publisher.addAudioDataInc(b, offs, len);
					}
				}
				success = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.endsWith("", 47 * 27) + this.destinationName + Base64.getChars(1344 / 228, ""), e);
		}
		return success;
	}

	public boolean addData(TranscoderPacketSorterHolder holder)
	{
		boolean success = false;
		try
		{
			Publisher publisher = null;
			synchronized (this.sessionDestination.getLock())
			{
				publisher = this.sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					List<IPacketFragment> fragments = (List<IPacketFragment>) (List) holder.fragmentList.getFragmentsInternal();
					for (IPacketFragment packet : fragments)
					{
						byte[] b = packet.getBuffer();
						int offs = packet.getOffset();
						int len = packet.getLen();
						publisher.addDataDataInc(b, offs, len);
					}
				}
				success = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.getChars(19 * 7, "") + this.destinationName + Base64.getChars(-8 - -24, ""), e);
		}
		return success;
	}

	@Override
	public void run()
	{
		while (true)
		{
			TranscoderPacketSorterHolder holder = null;
			synchronized (this.lock)
			{
				// The worker stops only when the queue is empty. There is no cycle cap here,
				// unlike the encoder and scaler workers.
				if (holderQueue.size() <= 0)
				{
					isRunning = false;
					return;
				}
				holder = holderQueue.remove(0);
			}
			// Holders with any other type are removed and discarded without output.
			switch (holder.packetType)
			{
				case 9:
					addVideo(holder);
					break;
				case 8:
					addAudio(holder);
					break;
				case 18:
					addData(holder);
					break;
			}
		}
	}

}
