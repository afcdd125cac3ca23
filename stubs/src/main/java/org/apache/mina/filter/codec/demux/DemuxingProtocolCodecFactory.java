// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.codec.demux;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * A codec made of registered MessageDecoders and MessageEncoders. The decoder keeps the received bytes
 * until a decoder says it can decode them (decodable OK), lets it decode, and goes on with the rest;
 * when all decoders say NOT_OK the bytes can't be decoded. The encoder picks the MessageEncoder by the
 * class of the message (its superclasses and interfaces too). A registered class gets a new instance
 * for each session.
 */
public class DemuxingProtocolCodecFactory implements org.apache.mina.filter.codec.ProtocolCodecFactory
{
	private final List<Object> decoders = new ArrayList<Object>();
	private final List<Object> encoders = new ArrayList<Object>();

	public void register(Class<?> decoderOrEncoderClass)
	{
		boolean known = false;
		if (MessageDecoder.class.isAssignableFrom(decoderOrEncoderClass))
		{
			decoders.add(decoderOrEncoderClass);
			known = true;
		}
		if (MessageEncoder.class.isAssignableFrom(decoderOrEncoderClass))
		{
			encoders.add(decoderOrEncoderClass);
			known = true;
		}
		if (!known)
			throw new IllegalArgumentException("Neither a MessageDecoder nor a MessageEncoder: " + decoderOrEncoderClass.getName());
	}

	public void register(MessageDecoder decoder)
	{
		decoders.add(decoder);
	}

	public void register(MessageEncoder encoder)
	{
		encoders.add(encoder);
	}

	private static Object instance(Object registered) throws Exception
	{
		if (registered instanceof Class)
			return ((Class<?>)registered).getDeclaredConstructor().newInstance();
		return registered;
	}

	public ProtocolEncoder getEncoder() throws Exception
	{
		final Map<Class<?>, MessageEncoder> byType = new HashMap<Class<?>, MessageEncoder>();
		for (Object registered : encoders)
		{
			MessageEncoder encoder = (MessageEncoder)instance(registered);
			for (Object type : encoder.getMessageTypes())
				byType.put((Class<?>)type, encoder);
		}
		return new ProtocolEncoder()
		{
			public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
			{
				MessageEncoder encoder = find(byType, message.getClass());
				// With no encoder for the class or any of its supertypes this stub throws
				// IllegalArgumentException, where MINA throws an UnknownMessageTypeException.
				if (encoder == null)
					throw new IllegalArgumentException("No message encoder for " + message.getClass().getName());
				encoder.encode(session, message, out);
			}
		};
	}

	private static MessageEncoder find(Map<Class<?>, MessageEncoder> byType, Class<?> type)
	{
		if (type == null)
			return null;
		MessageEncoder encoder = byType.get(type);
		if (encoder != null)
			return encoder;
		for (Class<?> itf : type.getInterfaces())
		{
			encoder = find(byType, itf);
			if (encoder != null)
				return encoder;
		}
		return find(byType, type.getSuperclass());
	}

	public ProtocolDecoder getDecoder() throws Exception
	{
		MessageDecoder[] sessionDecoders = new MessageDecoder[decoders.size()];
		for (int i = 0; i < sessionDecoders.length; i++)
			sessionDecoders[i] = (MessageDecoder)instance(decoders.get(i));
		return new Decoder(sessionDecoders);
	}

	private static final class Decoder implements ProtocolDecoder
	{
		private final MessageDecoder[] decoders;
		private MessageDecoder current = null;
		private byte[] data = null;
		private int length = 0;

		Decoder(MessageDecoder[] decoders)
		{
			this.decoders = decoders;
		}

		// appends the received bytes to the ones kept
		private void append(ByteBuffer in)
		{
			int n = in.remaining();
			if (data == null)
			{
				data = new byte[Math.max(n, 1024)];
				length = 0;
			}
			else if (length + n > data.length)
			{
				byte[] grown = new byte[Math.max(length + n, data.length * 2)];
				System.arraycopy(data, 0, grown, 0, length);
				data = grown;
			}
			in.get(data, length, n);
			length += n;
		}

		public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
		{
			append(in);
			while (length > 0)
			{
				ByteBuffer buf = ByteBuffer.wrap(data, 0, length);
				if (current == null)
				{
					boolean needData = false;
					for (MessageDecoder decoder : decoders)
					{
						MessageDecoderResult result = decoder.decodable(session, buf);
						buf.position(0);
						buf.limit(length);
						if (result == MessageDecoderResult.OK)
						{
							current = decoder;
							break;
						}
						if (result == MessageDecoderResult.NEED_DATA)
							needData = true;
					}
					if (current == null)
					{
						if (needData)
							return;
						data = null;
						length = 0;
						// When every decoder says NOT_OK this stub throws IllegalStateException,
						// where MINA throws a ProtocolDecoderException.
						throw new IllegalStateException("No message decoder can decode the received bytes");
					}
				}
				MessageDecoderResult result = current.decode(session, buf, out);
				int consumed = buf.position();
				if (result == MessageDecoderResult.NOT_OK)
				{
					// A decode that returns NOT_OK ends in IllegalStateException here, while MINA
					// throws a ProtocolDecoderException.
					String name = current.getClass().getName();
					current = null;
					data = null;
					length = 0;
					throw new IllegalStateException("Message decoder failed: " + name);
				}
				if (result == MessageDecoderResult.OK)
					current = null;
				// the decoded messages may keep the array, so what is left goes into a new one
				if (consumed >= length)
				{
					data = null;
					length = 0;
				}
				else if (consumed > 0)
				{
					byte[] rest = new byte[Math.max(length - consumed, 1024)];
					System.arraycopy(data, consumed, rest, 0, length - consumed);
					data = rest;
					length -= consumed;
				}
				if (result == MessageDecoderResult.NEED_DATA || consumed == 0)
					return;
			}
		}

		public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
		{
			if (current != null)
				current.finishDecode(session, out);
		}
	}
}
