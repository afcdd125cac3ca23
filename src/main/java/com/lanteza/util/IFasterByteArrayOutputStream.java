package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * The output stream that a response is written to: bytes in memory, sent once the response is complete.
 * It carries the protocol of the connection it belongs to (4: WOWZ) and that connection's WOWZ session.
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	/**
	 * 0 until setProtocol sets it; 4 is WOWZ.
	 */
	protected int protocol = 0;
	protected WOWZSession wowzSession = null;

	/**
	 * The protocol of the connection the stream writes to, 0 if the stream does not say.
	 */
	public static int getProtocol(OutputStream out)
	{
		// Any other kind of OutputStream answers 0.
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).protocol : 0;
	}

	/**
	 * Does nothing for a stream of another class, so callers may pass any OutputStream.
	 */
	public static void setProtocol(OutputStream out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).protocol = protocol;
	}

	/**
	 * null for a stream of another class, or when no session was set.
	 */
	public static WOWZSession getWOWZSession(OutputStream out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).wowzSession : null;
	}

	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).wowzSession = wowzSession;
	}

	/**
	 * These overrides are declared without throws IOException, so callers holding this type need
	 * not catch it.
	 */
	public abstract void write(int b);

	public abstract void write(byte[] buf);

	public abstract void write(byte[] buf, int offset, int len);

	/**
	 * Writes len bytes of buf from offset that stand at position messageOffset of the message being sent for the
	 * given call and play; answers the count of bytes written.
	 */
	public abstract int write(byte[] buf, int offset, int len, int messageOffset, int callId, int playId);

	/**
	 * Encrypts the bytes written so far in place; if skipFirstByte, the first byte (the RTMPT idle byte) stays plain.
	 */
	public abstract void encrypt(IRTMPEncrypt rtmpEncrypt, boolean skipFirstByte);

	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	/**
	 * A MINA ByteBuffer, not a java.nio one.
	 */
	public abstract ByteBuffer toByteBuffer();

	/**
	 * The bytes written so far, as buffers in order.
	 */
	public abstract List<ByteBuffer> getBuffers();
}
