/*
 * Wraps a MINA IoSession as a UDP transport session: write sends a slice of a byte array through
 * that session and, when a handler is attached, raises the handler's sent-packet count.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPTransportMinaSession implements IUDPTransportSession {
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;

	public void init(IoSession session, RTPUDPHandler udpHandler) {
		this.session = session;
		this.udpHandler = udpHandler;
	}

	@Override
	public void write(byte[] buf, int offset, int length, SocketAddress addr) {
		try {
			if (session != null) {
				// Only a datagram session implementation accepts an explicit destination; with a
				// null address or another session type, the packet goes to the session's own peer.
				// If the write throws, the error is logged and the count is not raised.
				if (addr != null && session instanceof DatagramSessionImpl) {
					// send to the given destination address
					((DatagramSessionImpl) session).write(ByteBuffer.wrap(buf, offset, length), addr);
				} else {
					session.write(ByteBuffer.wrap(buf, offset, length));
				}
				if (udpHandler != null) {
					udpHandler.incSentPacketCount();
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.getChars(53 * 45, ""), e);
		}
	}

}
