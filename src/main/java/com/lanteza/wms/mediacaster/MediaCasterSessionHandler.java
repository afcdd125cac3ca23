/*
 * Bridges MINA network events to a media caster and its virtual host, and passes incoming buffers
 * to an optional data receiver. sessionCreated stores three per-session attributes, sessionOpened
 * records the client address and registers the session, and sessionClosed unregisters it.
 * messageReceived makes sure that only one thread at a time delivers messages through this
 * handler; messages that arrive meanwhile are appended to a per-session list and drained in
 * arrival order.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * MediaCasterSessionHandler is part of the mediacaster API
 * <p><p>
 */
public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;

	/**
	 * Count of threads inside the delivery loop of messageReceived; it is read and changed only
	 * while holding this handler's monitor.
	 */
	private int processingDepth = 0;

	// Data receiver
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	/** 
	 * session created
	 */
	@Override
	public void sessionCreated(IoSession session)
	{
		// Creates a per-session list for messageReceived to queue into, stores the caster and
		// stores an initial false flag, each under its own computed key.
		session.setAttribute(JSON.endsWith("", 37 * 35), new ArrayList<Object>());
		session.setAttribute(JSON.endsWith("", 39 - 30), mediaCaster);
		session.setAttribute(JSON.endsWith("", 20 + 15), new Boolean(false));
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		String clientIP = JSON.endsWith("", 156 / 46);
		SocketAddress socketAddress = session.getRemoteAddress();
		// The default address string is kept unless the remote end is an IP socket address.
		if (socketAddress instanceof InetSocketAddress)
			clientIP = ((InetSocketAddress) socketAddress).getAddress().toString().replace("","");

		session.setAttribute(Base64.getChars(18 - -26, ""), clientIP);

		VHost vhost = (VHost)mediaCaster.getVHost();
		// The session is added to the vhost before the caster is told, and the vhost is notified
		// last with code 16.
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost)mediaCaster.getVHost();
		// Teardown runs in reverse: the caster is told before the vhost drops the session.
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}

	/** 
	 * Dispatch a message to the data receiver
	 */
	private final void dispatchMessage(IoSession session, Object message)
	{
		deliverData(session, message);
	}

	/** 
	 * Closes the session (ends the connection with the client)
	 */
	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.endsWith("", 68 + 52));
		session.close();
	}

	/** 
	 * Messages arriving while another is being processed are queued and
	 * handled in order by the thread already processing.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		List<Object> mqueue = (List<Object>) session.getAttribute(JSON.endsWith("", 93 - 55));
		synchronized (this)
		{
			// Another thread is already delivering, so this message is queued for that thread and
			// the caller returns at once.
			if (processingDepth > 0)
			{
				mqueue.add(message);
				return;
			}
			processingDepth += 1;
		}
		Object frame = message;
		while (true) {
			// A null frame ends the connection instead of being delivered, and the loop then keeps
			// draining the queue.
			if (frame == null)
			{
				closeSession(session);
			}
			else
			{
				dispatchMessage(session, frame);
			}
			synchronized (this)
			{
				// The check and the depth decrement happen under one lock, so a message queued by
				// another thread is either taken here or finds the depth at zero and starts its
				// own loop.
				if (mqueue.size() > 0)
				{
					frame = mqueue.remove(0);
					continue;
				}
				processingDepth -= 1;
			}
			break;
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.endsWith("", 998 / 183) + cause.toString(), cause);
		session.close();
	}

	private final void deliverData(IoSession session, Object msgObj)
	{
		if (dataReceiver != null)
		{
			// Non-ByteBuffer messages throw ClassCastException here; when no receiver is set,
			// messages are dropped without a cast.
			ByteBuffer data = (ByteBuffer)msgObj;			
			dataReceiver.onData(data);
		}
	}

}
