/*
 * Represents one repeater record and turns it into bytes and back. Each constructor fixes a record
 * type (start, end, timestamped data or reset), and createRepeaterMessage makes a text message.
 * serialize writes a header: a 2-byte length, version 2, the type, timecode, sequence and chunk
 * id, then the fields for that type. Timestamped and metadata records keep their media bytes
 * outside the header as a separate data range. deserialize expects those bytes to follow the
 * header directly in the same buffer.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes stored in the header's type byte; serialize and deserialize branch on them.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String originRepeaterContext = null;

	public SanJoseRepeaterHolder()
	{

	}

	/**
	 * Start record: the only type that carries stream mode, codecs, the encryption URL and bytes,
	 * and the origin context.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * End record: no type-specific fields follow the common header.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * holder must be non-null, because its timecode is copied here.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Reset record: only sequence and type are set, so serialize writes chunk id and timecode as
	 * 0.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Unknown codes keep the label assigned before the switch.
	 */
	public static String repeaterTypeToString(int type)
	{
		String ret = JSON.endsWith("", -6 - 48);
		switch (type)
		{
			case REPEATER_START:
				ret = Base64.getChars(-29 - -57, "");
				break;
			case REPEATER_END:
				ret = JSON.endsWith("", -34 - 53);
				break;
			case REPEATER_RESET:
				ret = Base64.getChars(34 + 46, "");
				break;
			case REPEATER_TS:
				ret = Base64.getChars(-42 - 1, "");
				break;
			case REPEATER_SETCODECINFOAUDIO:
				ret = Base64.getChars(-16 - 25, "");
				break;
			case REPEATER_SETCODECINFOVIDEO:
				ret = JSON.endsWith("", 54 - 35);
				break;
			case REPEATER_METADATA:
				ret = Base64.getChars(63 * 7, "");
				break;
			case REPEATER_MSG:
				ret = Base64.getChars(15 * 53, "");
				break;
		}
		return ret;
	}

	/**
	 * There are three outcomes. A buffer under 4 bytes, or a header length larger than the bytes
	 * after it, returns an empty holder with type 0. Any read error, such as a header cut short,
	 * returns null. Otherwise the filled holder comes back. An end record is 24 bytes: a length
	 * field of 22, then version, type, timecode, sequence and chunk id.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] repeaterBlock, int offset, int len)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		int blockLen = -1;
		
		try
		{
			if (len >= 4)
			{
				int pos = 0;
				int hlen = BufferUtils.byteArrayToInt(repeaterBlock, offset + pos, 2);
				pos += 2;
				
				if (hlen > len - pos)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 376 / 60)+hlen+""+len);
					return repeaterHolder;
				}
				
				// The stream is limited to hlen bytes, so a read past the header raises
				// EOFException instead of reaching the media bytes.
				ByteArrayInputStream bais = new ByteArrayInputStream(repeaterBlock, offset + pos, hlen);
				DataInputStream dis = new DataInputStream(bais);

				pos +=  hlen;

				// Versions below 2 have no origin context in start records. Other types are read
				// the same way for any version.
				int version = dis.readByte();
				repeaterHolder.repeaterType = dis.readByte();
				repeaterHolder.timecode = dis.readLong();
				repeaterHolder.sequence = dis.readLong();
				repeaterHolder.chunkId = dis.readInt();

				switch(repeaterHolder.repeaterType)
				{
					case REPEATER_START:
					{
						repeaterHolder.streamMode = dis.readInt();
						repeaterHolder.videoCodec = dis.readInt();
						repeaterHolder.audioCodec = dis.readInt();
						repeaterHolder.encUrl = dis.readUTF();
						// Empty strings are turned back into null here, matching serialize, which
						// writes an empty string for null.
						if (repeaterHolder.encUrl != null)
						{
							if (repeaterHolder.encUrl.length() <= 0)
								repeaterHolder.encUrl = null;
						}
						// The length is a signed 16-bit value; 0 or less leaves encRepeaterBytes
						// null.
						short encRepeaterBytesLength = dis.readShort();
						if (encRepeaterBytesLength > 0)
						{
							repeaterHolder.encRepeaterBytes = new byte[encRepeaterBytesLength];
							dis.read(repeaterHolder.encRepeaterBytes);
						}
						
						if (version >= 2)
						{
							repeaterHolder.originRepeaterContext = dis.readUTF();
							if (repeaterHolder.originRepeaterContext != null)
							{
								if (repeaterHolder.originRepeaterContext.length() <= 0)
									repeaterHolder.originRepeaterContext = null;
							}
						}
						break;
					}
					case REPEATER_RESET:
						break;
					case REPEATER_END:
						break;
					case REPEATER_TS:
					case REPEATER_METADATA:
					{
						int holderType = dis.readByte();
						int holderDuration = dis.readInt();
						int holderCodec = dis.readByte();
						boolean holderKey = (dis.readByte() != 0);
						// The media bytes are not copied. The holder gets the range after the
						// header, from offset + pos up to the end of len.
						repeaterHolder.holder = new SanJoseTSHolder(holderType, holderCodec, repeaterBlock, offset + pos, len - pos, repeaterHolder.timecode);
						repeaterHolder.holder.setKey(holderKey);
						repeaterHolder.holder.setDuration(holderDuration);
						break;
					}
					case REPEATER_SETCODECINFOAUDIO:
					{
						repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
						int codecInfoLen = dis.readInt();
						// A length beyond what the header still holds counts as truncated input,
						// so the whole call returns null. A length of 0 leaves a default codec
						// info object.
						if (codecInfoLen > dis.available())
							throw new EOFException();
						if (codecInfoLen > 0)
						{
							byte[] codecInfoBytes = new byte[codecInfoLen];
							dis.read(codecInfoBytes);
							repeaterHolder.codecInfoAudio.deserialize(codecInfoBytes, 0,  codecInfoLen);
						}
						break;
					}
					case REPEATER_SETCODECINFOVIDEO:
					{
						repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
						int codecInfoLen = dis.readInt();
						if (codecInfoLen > dis.available())
							throw new EOFException();
						if (codecInfoLen > 0)
						{
							byte[] codecInfoBytes = new byte[codecInfoLen];
							dis.read(codecInfoBytes);
							repeaterHolder.codecInfoVideo.deserialize(codecInfoBytes, 0,  codecInfoLen);
						}
						break;
					}
					case REPEATER_MSG:
					{
						repeaterHolder.repeaterMessage = dis.readUTF();
						break;
					}
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 23 * 5), e);
			repeaterHolder = null;
		}
		
		return repeaterHolder;
	}

	/**
	 * Sequence, chunk id and timecode stay 0 for message records.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String msg)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		return holder;
	}

	public SanJoseRepeaterHolderSerialized serialize()
	{
		// type starts as the record type and is replaced by 9 for every type except REPEATER_MSG.
		SanJoseRepeaterHolderSerialized holderSerialized = new SanJoseRepeaterHolderSerialized();
		holderSerialized.timecode = timecode;
		holderSerialized.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// placeholder for the header length, filled in below
			dos.writeShort(0);

			// Version byte; deserialize reads the origin context only when this is 2 or more.
			dos.writeByte(2);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);

			switch(repeaterType)
			{
				case REPEATER_START:
				{
					holderSerialized.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					// Nulls become empty strings because writeUTF rejects null; deserialize turns
					// them back into null.
					dos.writeUTF((encUrl == null) ? "" : encUrl);
					if (encRepeaterBytes != null)
					{
						// The length is stored as a short, matching the readShort in deserialize.
						dos.writeShort((short)encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
					{
						dos.writeShort((short)0);
					}
					dos.writeUTF((originRepeaterContext == null) ? "" : originRepeaterContext);
					break;
				}
				case REPEATER_RESET:
				{
					holderSerialized.type = 9;
					break;
				}
				case REPEATER_END:
				{
					holderSerialized.type = 9;
					break;
				}
				case REPEATER_TS:
				case REPEATER_METADATA:
				{
					holderSerialized.type = 9;
					dos.writeByte(holder.getType());
					dos.writeInt(holder.getDuration());
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey() ? 1 : 0);
					// Only the TS holder's type, duration, codec and key flag go into the header.
					// Its bytes are passed by reference as data, doffset and dlen, so the caller
					// can write them right after the header.
					holderSerialized.data = holder.getBlock();
					holderSerialized.doffset = holder.getOffset();
					holderSerialized.dlen = holder.getLen();
					break;
				}
				case REPEATER_SETCODECINFOVIDEO:
				{
					holderSerialized.type = 9;
					if (codecInfoVideo != null)
					{
						int codecInfoVideoSize = codecInfoVideo.getSerializeSize();
						dos.writeInt(codecInfoVideoSize);
						byte[] codecInfoVideoBytes = new byte[codecInfoVideoSize];
						codecInfoVideo.serialize(codecInfoVideoBytes, 0);
						dos.write(codecInfoVideoBytes);
					}
					else
					{
						// A zero length tells deserialize to skip codec info parsing.
						dos.writeInt(0);
					}
					break;
				}
				case REPEATER_SETCODECINFOAUDIO:
				{
					holderSerialized.type = 9;
					if (codecInfoAudio != null)
					{
						int codecInfoAudioSize = codecInfoAudio.getSerializeSize();
						dos.writeInt(codecInfoAudioSize);
						byte[] codecInfoAudioBytes = new byte[codecInfoAudioSize];
						codecInfoAudio.serialize(codecInfoAudioBytes, 0);
						dos.write(codecInfoAudioBytes);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
				}
				case REPEATER_MSG:
				{
					// repeaterMessage must be non-null. writeUTF throws on null, and the result
					// then has no header.
					dos.writeUTF(repeaterMessage);
					break;
				}
			}
			
			byte[] headerBlock = baos.toByteArray();
			int blockLen = headerBlock.length;
			// Overwrites the leading two bytes with the count of bytes after them: 24 bytes in
			// total give 22.
			BufferUtils.intToByteArray(blockLen - 2, headerBlock, 0,  2);
			holderSerialized.header = headerBlock;
			holderSerialized.hoffset = 0;
			holderSerialized.hlen = blockLen;
		}
		catch (Exception e)
		{
			// On failure the result keeps timecode and type, but header stays unset.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 25 * 45), e);
		}

		return holderSerialized;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext)
	{
		this.originRepeaterContext = originRepeaterContext;
	}

}
