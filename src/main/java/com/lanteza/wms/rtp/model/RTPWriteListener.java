/*
 * Tracks how many bytes and write requests of a response are still outstanding, using
 * RTPResponseTracker objects. getPendingTracker lazily makes the tracker for the current response,
 * and onQueWriteRequest charges each queued request to it and maps the request's write id to it.
 * onWriteWriteRequest subtracts written bytes and records lastTracker. onCompleteWriteRequest
 * drops the mapping and, when the tracker's packet count reaches zero, forces it to done.
 * onResponseWriteStop clears pendingTracker so the next response gets a fresh tracker. Every
 * method synchronizes on the listener.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackers = new HashMap<Long, RTPResponseTracker>();
	private boolean active = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}
	
	/**
	 * Drops every reference so later write callbacks find no tracker; a later getPendingTracker
	 * call still creates a new one.
	 */
	public synchronized void unhook()
	{
		this.session = null;
		this.pendingTracker = null;
		this.lastTracker = null;
		this.trackers.clear();
	}

	/**
	 * Requests queued while there is no pending tracker are not counted. A message that is not a
	 * ByteBuffer is logged and counted with size 0.
	 */
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if(pendingTracker == null)
			return;
        boolean ignore = false;
        int totalSize = 0;
        Object messageObj = writeRequest.getMessage();
        if(messageObj instanceof ByteBuffer)
        	totalSize = ((ByteBuffer)messageObj).limit();
        else
        	WMSLoggerFactory.getLogger(null).warn(Base64.getChars(579/92,""));
		if (!ignore)
		{
			long remaining = pendingTracker.incTotalSize(totalSize);

			// Mark tracker so write requests included
			pendingTracker.incPacketCount();
			
			// Start waiting for this write request
			if (remaining == totalSize)
				pendingTracker.setSendTime(System.currentTimeMillis());

			// Keep a map of all the write requests
			trackers.put(new Long(writeRequest.getWriteId()), pendingTracker);
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long totalSize)
	{
		long writeId = writeRequest.getWriteId();
		// Negative write ids are ignored here and in onCompleteWriteRequest.
		if (writeId < 0)
			return;
				
		RTPResponseTracker writeTracker = trackers.get(new Long(writeId));

		if (writeTracker != null)
		{
			writeTracker.decRemaingSize(totalSize);
			lastTracker = writeTracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		// Removing the entry means a second completion for the same id finds nothing and changes
		// nothing.
		RTPResponseTracker writeTracker = trackers.remove(new Long(writeId));
		if (writeTracker != null)
		{
			// All the write requests done?
			writeTracker.decPacketCount();
			if (writeTracker.getPacketCount() == 0)
			{
				// Force state to done
				long remaining = writeTracker.getRemaining();
				// Subtracts whatever is left, for example 120 remaining becomes
				// decRemaingSize(120), so the tracker reads zero remaining.
				if (remaining != 0)
					writeTracker.decRemaingSize(remaining);
				writeTracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}
	
	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Lazily creates the tracker that the following queued writes are charged to.
	 */
	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		
		return pendingTracker;
	}

}
