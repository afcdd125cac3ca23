// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.codec;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Decodes received ByteBuffers into messages and encodes written messages into ByteBuffers, with the
 * session's own encoder and decoder from the factory. ByteBuffers written pass through unencoded.
 */
public class ProtocolCodecFilter extends IoFilterAdapter
{
	private final ProtocolCodecFactory factory;
	private final String encoderKey = ProtocolCodecFilter.class.getName() + ".encoder@" + System.identityHashCode(this);
	private final String decoderKey = ProtocolCodecFilter.class.getName() + ".decoder@" + System.identityHashCode(this);

	public ProtocolCodecFilter(ProtocolCodecFactory factory)
	{
		this.factory = factory;
	}

	private ProtocolDecoder getDecoder(IoSession session) throws Exception
	{
		ProtocolDecoder known = (ProtocolDecoder)session.getAttribute(decoderKey);
		if (known == null)
		{
			ProtocolDecoder created = factory.getDecoder();
			known = (ProtocolDecoder)((BaseIoSession)session).setAttributeIfAbsent(decoderKey, created);
			if (known == null)
				known = created;
		}
		return known;
	}

	private ProtocolEncoder getEncoder(IoSession session) throws Exception
	{
		ProtocolEncoder known = (ProtocolEncoder)session.getAttribute(encoderKey);
		if (known == null)
		{
			ProtocolEncoder created = factory.getEncoder();
			known = (ProtocolEncoder)((BaseIoSession)session).setAttributeIfAbsent(encoderKey, created);
			if (known == null)
				known = created;
		}
		return known;
	}

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		if (!(message instanceof ByteBuffer))
		{
			nextFilter.messageReceived(session, message);
			return;
		}
		// An exception from decode leaves this stub as thrown, unlike MINA 1.x, which wraps it in
		// a ProtocolDecoderException.
		ProtocolDecoder decoder = getDecoder(session);
		DecoderOutput out = new DecoderOutput();
		try
		{
			synchronized (decoder)
			{
				decoder.decode(session, (ByteBuffer)message, out);
			}
		}
		finally
		{
			for (Object decoded : out.messages)
				nextFilter.messageReceived(session, decoded);
		}
	}

	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception
	{
		ProtocolDecoder decoder = (ProtocolDecoder)session.getAttribute(decoderKey);
		if (decoder != null)
		{
			DecoderOutput out = new DecoderOutput();
			try
			{
				synchronized (decoder)
				{
					decoder.finishDecode(session, out);
				}
			}
			finally
			{
				for (Object decoded : out.messages)
					nextFilter.messageReceived(session, decoded);
			}
		}
		nextFilter.sessionClosed(session);
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		Object message = writeRequest.getMessage();
		if (message instanceof ByteBuffer)
		{
			nextFilter.filterWrite(session, writeRequest);
			return;
		}
		final List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
		// An exception from the encoder is not wrapped here either, where MINA 1.x wraps it in a
		// ProtocolEncoderException.
		getEncoder(session).encode(session, message, new ProtocolEncoderOutput()
		{
			public void write(ByteBuffer buffer)
			{
				buffers.add(buffer);
			}
		});
		if (buffers.isEmpty())
			buffers.add(ByteBuffer.allocate(0));
		for (int i = 0; i < buffers.size(); i++)
			nextFilter.filterWrite(session, new IoFilter.WriteRequest(buffers.get(i), writeRequest, i == buffers.size() - 1));
	}

	private static final class DecoderOutput implements ProtocolDecoderOutput
	{
		final List<Object> messages = new ArrayList<Object>();

		public void write(Object message)
		{
			messages.add(message);
		}
	}
}
