/*
 * Builds one outgoing message from an AMF list, pre-serialized bytes or a copied buffer, plus
 * optional raw bytes sent first, and writes it on demand. Writing serializes the body, choosing
 * the AMF3 command type when the target's object encoding is 3 and AMF0 is not forced, then sends
 * it as one WOWZ frame or as RTMP chunks on the chunk stream of the given AMFObj, else on
 * retAMFNumber. A given AMFObj is updated with the header values just sent.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One RTMP message going out to a client or net connection: an AMF body (command, data or
 * shared object message) written as RTMP chunks, or raw bytes written as they are.
 */
public class ResponseFunction
{
	public static final int DEFAULT_CHUNK_STREAM_ID = 3;

	/**
	 * Read by ResponseFunctions.output: when set, writing this message ends that output round.
	 */
	public boolean doBreak = false;

	/**
	 * Object encoding of the target; 3 selects AMF3 serialization and, for commands, type 0x11.
	 */
	private int objectEncoding = 0;
	private AMFObj amfObj = null;
	private int retAMFNumber = DEFAULT_CHUNK_STREAM_ID;
	private boolean forceAMF0 = false;

	private int type = 0x14;
	private int src = 0;
	private long timecode = 0;

	private AMFDataList body = null;
	private byte[] bodyBytes = null;
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this(client, null);
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		if (client != null)
			this.objectEncoding = client.getObjectEncoding();
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream == null ? null : stream.getClient(), amfObj);
	}

	/**
	 * Unlike the client constructors no AMFObj is set, so messages go out on retAMFNumber.
	 */
	public ResponseFunction(INetConnection netConnection)
	{
		if (netConnection != null)
			this.objectEncoding = netConnection.getObjectEncoding();
	}

	/**
	 * Command message: method name, transaction id, null command object; further values follow with addBody.
	 */
	public void createDefaultMessage(String name, double id)
	{
		type = 0x14;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(id));
		body.add(new AMFDataItem());
	}

	public void createDefaultMessage(String name, int id)
	{
		createDefaultMessage(name, (double)id);
	}

	/**
	 * Data message that starts with the handler name only.
	 */
	public void createSeekMessage(String name)
	{
		type = 0x12;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void createPlayStatusMessage(String name)
	{
		createSeekMessage(name);
	}

	/**
	 * Shared object message: the body is already serialized (AMF3 bodies carry their leading format byte).
	 */
	public void createSOMessage(byte[] data, int encoding)
	{
		// A positive encoding selects type 0x10, else 0x13; clearing body makes writeMessage send
		// these bytes unchanged.
		type = encoding > 0 ? 0x10 : 0x13;
		body = null;
		bodyBytes = data;
	}

	public void createBroadcastMessage(ByteBuffer message)
	{
		// Duplicate leaves the caller's buffer position untouched; only the remaining bytes are
		// copied and the type stays as set before.
		ByteBuffer buf = message.duplicate();
		bodyBytes = new byte[buf.remaining()];
		buf.get(bodyBytes);
		body = null;
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void addBody(AMFDataObj data)
	{
		addBody((AMFData)data);
	}

	public void setBody(int index, AMFDataObj data)
	{
		// Needs a body built earlier with an element already at index.
		body.set(index, data);
	}

	/**
	 * Bytes written as they are, ahead of any message.
	 */
	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		rawBytes.write(bytes, 0, bytes.length);
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(int timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * An IOException is logged and reported as 0 written, even when raw bytes or a header already
	 * went out.
	 */
	public int write(OutputStream out, boolean absTimecode, int chunkSize)
	{
		try
		{
			return writeMessage(out, chunkSize);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: ", e);
		}
		return 0;
	}

	/**
	 * Writes the raw bytes, then the message as RTMP chunks: one type 0 header (absolute timecode)
	 * and type 3 headers between chunks. On a WOWZ session the message goes out in one WOWZ frame.
	 * Returns the number of bytes written.
	 */
	private int writeMessage(OutputStream out, int chunkSize) throws IOException
	{
		int written = 0;
		if (rawBytes != null && rawBytes.size() > 0)
		{
			rawBytes.writeTo(out);
			written += rawBytes.size();
		}

		int msgType = type;
		byte[] data = bodyBytes;
		if (body != null)
		{
			// Only commands are promoted to AMF3; a data message is 0x0F only when its type was
			// set so.
			if (msgType == 0x14 && !forceAMF0 && objectEncoding == 3)
				msgType = 0x11;
			// AMF3 bodies get one leading zero byte, the format byte readers skip: 20 serialized
			// bytes make a 21-byte body with data[0] = 0.
			if (msgType == 0x11 || msgType == 0x0F)
			{
				byte[] amf = body.serialize(objectEncoding);
				data = new byte[amf.length + 1];
				System.arraycopy(amf, 0, data, 1, amf.length);
			}
			else
				data = body.serialize();
		}
		// Nothing to send beyond the raw bytes, as for a response holding only addBytes data.
		if (data == null)
			return written;

		int cid = amfObj != null ? amfObj.getId() : retAMFNumber;
		// Keeps the low 32 bits of the timecode as an unsigned value.
		long tc = timecode & 0xFFFFFFFFL;
		// Records the header just sent in the chunk stream state, with the timecode marked
		// absolute and the stream no longer new.
		if (amfObj != null)
		{
			amfObj.setAbsTimecodeLong(tc);
			amfObj.setSize(data.length);
			amfObj.setType(msgType);
			amfObj.setSrc(src);
			amfObj.setTimecode(0);
			amfObj.setLastSentAbsTimecode(true);
			amfObj.setNew(false);
		}

		// Protocol 4 output sends the whole body in one WOWZ frame, so chunkSize does not apply.
		if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
		{
			WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
			WOWZHeader wh = new WOWZHeader();
			wh.cid = cid;
			wh.timecode = tc;
			wh.isTimecodeAbs = true;
			wh.size = data.length;
			wh.type = msgType;
			wh.src = src;
			wh.updateFlags();
			written += wowzSession.sendStart(out);
			written += wowzSession.writeHeader(out, wh);
			out.write(data);
			written += data.length;
			written += wowzSession.sendStop(out);
			return written;
		}

		// A timecode of 0xFFFFFF or more puts 0xFFFFFF in the 24-bit field and the full value in
		// four extra bytes; tc 0x1000000 writes FF FF FF, then 01 00 00 00.
		boolean extended = tc >= 0xFFFFFFL;
		// Room for the longest basic header (3 bytes), the 11-byte type 0 header and a 4-byte
		// extended timecode.
		byte[] header = new byte[3 + 11 + 4];
		int hlen = writeBasicHeader(header, 0, 0, cid);
		long tcField = extended ? 0xFFFFFFL : tc;
		header[hlen++] = (byte)(tcField >> 16);
		header[hlen++] = (byte)(tcField >> 8);
		header[hlen++] = (byte)tcField;
		header[hlen++] = (byte)(data.length >> 16);
		header[hlen++] = (byte)(data.length >> 8);
		header[hlen++] = (byte)data.length;
		header[hlen++] = (byte)msgType;
		// The message stream id is written little-endian, unlike the big-endian fields before it.
		header[hlen++] = (byte)src;
		header[hlen++] = (byte)(src >> 8);
		header[hlen++] = (byte)(src >> 16);
		header[hlen++] = (byte)(src >> 24);
		if (extended)
			hlen = writeExtendedTimecode(header, hlen, tc);
		out.write(header, 0, hlen);
		written += hlen;

		// A chunk size of zero or less falls back to 128.
		if (chunkSize <= 0)
			chunkSize = 128;
		int pos = 0;
		while (pos < data.length)
		{
			// Each later chunk gets a type 3 header, repeating the extended timecode when used;
			// with chunkSize 128 a 300-byte body goes out as 128, 128 and 44 bytes with two type 3
			// headers between.
			if (pos > 0)
			{
				hlen = writeBasicHeader(header, 0, 3, cid);
				if (extended)
					hlen = writeExtendedTimecode(header, hlen, tc);
				out.write(header, 0, hlen);
				written += hlen;
			}
			int len = Math.min(chunkSize, data.length - pos);
			out.write(data, pos, len);
			written += len;
			pos += len;
		}
		return written;
	}

	/**
	 * Ids below 64 fit in one byte; 64 to 319 write a zero marker then id - 64; larger ids write
	 * marker 1 then id - 64 in two bytes, low byte first. Id 100 with fmt 0 writes 0x00 then 36.
	 */
	private static int writeBasicHeader(byte[] buf, int offset, int fmt, int cid)
	{
		if (cid < 64)
		{
			buf[offset] = (byte)((fmt << 6) | cid);
			return offset + 1;
		}
		int rest = cid - 64;
		if (rest < 256)
		{
			buf[offset] = (byte)(fmt << 6);
			buf[offset + 1] = (byte)rest;
			return offset + 2;
		}
		buf[offset] = (byte)((fmt << 6) | 1);
		buf[offset + 1] = (byte)(rest & 0xFF);
		buf[offset + 2] = (byte)((rest >> 8) & 0xFF);
		return offset + 3;
	}

	private static int writeExtendedTimecode(byte[] buf, int offset, long tc)
	{
		buf[offset] = (byte)(tc >> 24);
		buf[offset + 1] = (byte)(tc >> 16);
		buf[offset + 2] = (byte)(tc >> 8);
		buf[offset + 3] = (byte)tc;
		return offset + 4;
	}
}
