/*
 * Measures how a client's queued responses are written to the network, feeding sizes, packet
 * counts and timestamps into a ClientResponseTracker. A caller obtains the current tracker with
 * getPendingTracker. While a tracker is pending, each queued write request for this client adds
 * its size and one packet to it and is recorded by write id. Write callbacks subtract the bytes
 * written. The completion callback retires the write id and, once the tracker's packet count
 * reaches zero, drains any remainder and stamps the completion time. onResponseWriteStop clears
 * the pending tracker, so the next getPendingTracker call starts a fresh one.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	/**
	 * Maps each queued write id to the tracker that counted it. The write and completion callbacks
	 * carry only the request, so this map is how they find the right tracker.
	 */
	private Map<Long, ClientResponseTracker> trackers = new HashMap<Long, ClientResponseTracker>();
	/**
	 * Limits the client-id mismatch debug message to once per listener.
	 */
	private boolean mismatchLogged = false;

	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest request)
	{
		// Writes queued while no tracker is pending are neither measured nor mapped.
		if (pendingTracker != null)
		{
			boolean valid = true;
			int messageSize = 0;
			Object message = request.getMessage();

			if (message instanceof ByteBuffer)
			{
				ByteBuffer byteBuffer = (ByteBuffer) message;
				// A buffer's size is its limit, unless it carries a FastMinaMessage, in which case
				// that message's own size is used.
				messageSize = byteBuffer.limit();
				Object extra = byteBuffer.getExtra();
				if (extra != null && extra instanceof FastMinaMessage)
				{
					messageSize = ((FastMinaMessage) extra).getSize();
				}
			}
			else if (message instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage rrm = (RtmpResponseMessage) message;
				// The size is the value outputHeader returns for a null buffer plus the body
				// length.
				messageSize = RtmpResponseEncoder.outputHeader(rrm, null) + rrm.getBodyLength();
				if (rrm.getClientId() == client.getClientId())
				{
					// Stamping the request with this client's id lets the later callbacks skip
					// requests that belong to other clients.
					request.setClientId(client.getClientId());
				}
				else
				{
					// A message addressed to another client is not counted against this client's
					// tracker.
					valid = false;
					if (!mismatchLogged)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(
								Base64.getChars(50 - 19, "") + rrm.getClientId() + JSON.endsWith("", 78 + 49) + client.getClientId() + Base64.getChars(-31 - 9, "") + client.getProtocol());
						mismatchLogged = true;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.getChars(3 * 19, ""));
			}

			if (valid)
			{
				// The comparison below checks whether the returned value equals this message's
				// size, which is the case the comment names.
				long remaining = pendingTracker.incTotalSize(messageSize);

				pendingTracker.incPacketCount();

				if (remaining == messageSize)
				{
					// waiting for first packet to write
					pendingTracker.setSendTime(System.currentTimeMillis());
				}

				trackers.put(new Long(request.getWriteId()), pendingTracker);
			}
		}
	}

	public void onWriteWriteRequest(IoFilter.WriteRequest request, long bytesWritten)
	{
		long writeId = request.getWriteId();
		// Negative write ids and requests stamped for another client are ignored. A request whose
		// client id is negative is still processed.
		if (writeId < 0)
			return;
		int clientId = request.getClientId();
		if (clientId >= 0 && clientId != client.getClientId())
			return;
		// update span tracker size
		ClientResponseTracker tracker = trackers.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(bytesWritten);
			// Remembers the tracker that last received bytes, for getLastTracker.
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest request)
	{
		long writeId = request.getWriteId();
		if (writeId < 0)
			return;
		int clientId = request.getClientId();
		if (clientId >= 0 && clientId != client.getClientId())
			return;
		// update packet tracker and trim span tracker size
		ClientResponseTracker tracker = trackers.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When the last packet completes, any bytes still counted as remaining are subtracted
			// so the tracker ends at zero before the completion time is stamped.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
				{
					tracker.decRemaingSize(remaining);
				}
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage rtmpResponseMessage)
	{
	}

	/**
	 * Ends the measurement: writes queued afterwards are not counted until getPendingTracker
	 * creates a new tracker.
	 */
	public synchronized void onResponseWriteStop(RtmpResponseMessage rtmpResponseMessage)
	{
		this.pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Creates the tracker lazily; repeated calls before onResponseWriteStop return the same
	 * instance.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
		{
			pendingTracker = new ClientResponseTracker();
		}
		return pendingTracker;
	}
}
