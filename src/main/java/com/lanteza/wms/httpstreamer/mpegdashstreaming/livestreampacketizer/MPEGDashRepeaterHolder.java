/*
 * Carries one repeater event of a live MPEG-DASH packetizer (start, end, media packet, reset,
 * video or audio codec info, or a text message) and converts it to and from a binary form.
 * serialize writes a length-prefixed header holding version, type, timecode and sequence, then the
 * fields for that type. A media packet's own bytes are returned separately in the serialized
 * holder, not inside the header. deserialize reads the same layout from a buffer in which those
 * packet bytes follow the header block, so the two methods must change together.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class MPEGDashRepeaterHolder
{

	/**
	 * Type codes written as one byte by serialize and switched on in both directions; 1 to 6 and
	 * 100 all fit a signed byte, so readByte in deserialize returns them unchanged.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_MSG = 100;
	
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	
	private long timecode = 0;
	
	private LiveStreamPacketizerPacketHolder holder = null;
	private long sequence = 0;
	private long chunkId = 0;

	/**
	 * Picks which optional fields below are meaningful; 0 is what the no-argument constructor
	 * leaves, and what deserialize returns when the input is too short or its length prefix
	 * overruns.
	 */
	private int repeaterType = 0;
	private String repeaterMessage = null;

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	/**
	 * Sent only with START; serialize writes a zero length when null, and deserialize leaves it
	 * null for a zero length.
	 */
	private CencInfo encInfo = null;
	/**
	 * Written as an empty string when null, and an empty string read back becomes null again, so
	 * null survives a round trip.
	 */
	private String originRepeaterContext = null;
	
	public MPEGDashRepeaterHolder()
	{
		
	}
	
	/**
	 * START event, the only constructor that sets stream mode, codecs, origin context and
	 * encryption info.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, String originRepeaterContext, CencInfo encInfo)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;

		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encInfo = encInfo;
		this.originRepeaterContext = originRepeaterContext;
		
		this.repeaterType = REPEATER_START;
	}

	public MPEGDashRepeaterHolder(long sequence, long chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		
		this.timecode = timecode;
		
		this.repeaterType = REPEATER_END;
	}

	/**
	 * TS event; the timecode is copied from the packet holder, so holder must not be null.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId, LiveStreamPacketizerPacketHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		
		this.holder = holder;
		this.timecode = holder.getTimecode();

		this.repeaterType = REPEATER_TS;
	}

	public MPEGDashRepeaterHolder(long sequence, long chunkId)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;

		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Gives a fixed label per known code; an unknown code keeps the label assigned before the
	 * switch.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String repeaterTypeStr = Base64.getChars(1159 / 192, "");
		
		switch(repeaterType)
		{
			case REPEATER_START:
				repeaterTypeStr = Base64.getChars(9 * 53, "");
				break;
				
			case REPEATER_END:
				repeaterTypeStr = JSON.endsWith("", 49 * 61);
				break;
				
			case REPEATER_TS:
				repeaterTypeStr = JSON.endsWith("", 121 - 48);
				break;
				
			case REPEATER_RESET:
				repeaterTypeStr = JSON.endsWith("", -50 - -56);
				break;
			
			case REPEATER_SETCODECINFOVIDEO:
				repeaterTypeStr = JSON.endsWith("", 1378 / 225);
				break;
			
			case REPEATER_SETCODECINFOAUDIO:
				repeaterTypeStr = Base64.getChars(51 * 7, "");
				break;
				
			case REPEATER_MSG:
				repeaterTypeStr = Base64.getChars(1 - 9, "");
				break;
		}
		
		return repeaterTypeStr;
	}
	

	/**
	 * Reads the layout serialize writes: a two-byte length ldata, then ldata bytes starting with
	 * version, type, timecode and sequence, then that type's fields; for TS, every byte after the
	 * block up to length is packet payload. Returns an empty type-0 holder when length is under 4
	 * or ldata overruns, and null when any read or nested deserialize throws. chunkId is not in
	 * the layout, so it stays 0.
	 */
	public static MPEGDashRepeaterHolder deserialize(byte[] dataBuffer, int offset, int length)
	{
		MPEGDashRepeaterHolder dataHolder = new MPEGDashRepeaterHolder();
		byte version = -1;
		
		try
		{
			if (length >= 4)
			{
				// short (++) - packet data length
				// byte - holder version
				int doffset = 0;
				
				int ldata = BufferUtils.byteArrayToInt(dataBuffer, offset + doffset, 2);
				doffset += 2;
				
				// The prefix counts the bytes after itself, so it is checked against length minus
				// two: length 20 with ldata 18 passes, ldata 19 is logged and the empty holder
				// returned.
				if (ldata > length - doffset)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.getChars(469 / 131, "") + ldata + "" + length);
				}
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(dataBuffer, offset + doffset, ldata);
					DataInputStream dis = new DataInputStream(bais);
					
					// doffset now points past the header block; only the TS case uses it, as the
					// start of the payload.
					doffset += ldata;
					
					version = dis.readByte();
					
					dataHolder.repeaterType = dis.readByte();
					dataHolder.timecode = dis.readLong();
					dataHolder.sequence = dis.readLong();
					
					switch(dataHolder.repeaterType)
					{
						case REPEATER_START:
							dataHolder.streamMode = dis.readInt();
							dataHolder.videoCodec = dis.readInt();
							dataHolder.audioCodec = dis.readInt();
							dataHolder.originRepeaterContext = dis.readUTF();
							if(dataHolder.originRepeaterContext != null && dataHolder.originRepeaterContext.length() <= 0)
								dataHolder.originRepeaterContext = null;
							// A length beyond what remains in the block throws, and the catch
							// turns that into a null result rather than a short read.
							int encdatalen = dis.readInt();
							if (encdatalen > 0)
							{
								if (encdatalen > dis.available())
									throw new EOFException();
								byte encDataBuffer[] = new byte[encdatalen];
								@SuppressWarnings("unused")
								int encbytes = 0;
								encbytes = dis.read(encDataBuffer);
								dataHolder.encInfo = CencInfo.deserialize(encDataBuffer);
							}
							break;
							
						case REPEATER_END:
							break;
							
						case REPEATER_TS:
							long timecode = dis.readLong();
							byte type = dis.readByte();
							byte codec = dis.readByte();
							boolean key = false;
							// Any nonzero byte sets key; serialize writes exactly 1 or 0.
							byte keyval = dis.readByte();
							if(keyval != 0)
								key = true;
							
							// packet payload follows the header block
							int len = length - doffset;
							// The payload size comes from the caller's length, not from ldata. A
							// TS block has ldata 29 (1+1+8+8+8+1+1+1), so doffset is 31 and a call
							// with length 31+N copies N bytes.
							byte[] data = new byte[len];
							System.arraycopy(dataBuffer, offset+doffset, data, 0, len);
			            	
			            	AMFPacket tsPacket = AMFPacket.deserializePacket(data);
			            	
			                dataHolder.holder = new LiveStreamPacketizerPacketHolder(tsPacket, type, codec, false, timecode, 0);
			                dataHolder.holder.setKey(key);
							
							break;

						case REPEATER_RESET:
							break;
							
						case REPEATER_SETCODECINFOVIDEO:
						{
							dataHolder.codecInfoVideo = new MediaCodecInfoVideo();
							int ldataCodecVideo = dis.readInt();
							if(ldataCodecVideo>0)
							{
								if (ldataCodecVideo > dis.available())
									throw new EOFException();
								dataBuffer = new byte[ldataCodecVideo];
								dis.read(dataBuffer);
								dataHolder.codecInfoVideo.deserialize(dataBuffer, 0, ldataCodecVideo);
							}
							break;
						}
							
						case REPEATER_SETCODECINFOAUDIO:
						{
							dataHolder.codecInfoAudio = new MediaCodecInfoAudio();
							int ldataCodecAudio = dis.readInt();
							if(ldataCodecAudio>0)
							{
								if (ldataCodecAudio > dis.available())
									throw new EOFException();
								dataBuffer = new byte[ldataCodecAudio];
								dis.read(dataBuffer);
								dataHolder.codecInfoAudio.deserialize(dataBuffer, 0, ldataCodecAudio);
							}
							break;
						}

						case REPEATER_MSG:
							dataHolder.repeaterMessage = dis.readUTF();
							break;

					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.endsWith("", 349 / 74),e);
			dataHolder = null;
		}

		return dataHolder;
		
	}	
	
	/**
	 * Uses the no-argument constructor, so sequence, chunk id and timecode stay 0.
	 */
	public static MPEGDashRepeaterHolder createRepeaterMessage(String message)
	{
    	MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder();
    	repeaterHolder.setRepeaterType(MPEGDashRepeaterHolder.REPEATER_MSG);
    	repeaterHolder.setRepeaterMessage(message);
    	return repeaterHolder;
	}
	
	/**
	 * Builds the header in a byte stream, then patches its first two bytes with the header length
	 * minus two: an END event is 2+1+1+8+8 = 20 bytes, so the prefix holds 18. For TS the packet
	 * bytes go into data, doffset and dlen instead, and must be appended after the header before
	 * deserialize. If writing throws, the error is logged and the holder is returned without the
	 * header fields this method sets.
	 */
	public MPEGDashRepeaterHolderSerialized serialize()
	{
		MPEGDashRepeaterHolderSerialized serializedHolder = new MPEGDashRepeaterHolderSerialized();
		serializedHolder.timecode = timecode;
		// Starts as the repeater type; START, END, TS and both codec cases overwrite it with 9,
		// while RESET and MSG keep their own codes.
		serializedHolder.type = repeaterType;
		
		try
		{
			byte version = 1;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// Reserves the prefix so the real length can be patched in once the full size is
			// known.
			dos.writeShort(0);	// placeholder to eventually assign length of packet
			dos.writeByte(version);
			
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);

			switch(this.repeaterType)
			{
				case REPEATER_START:
					serializedHolder.type = 9;
					dos.writeInt(this.streamMode);
					dos.writeInt(this.videoCodec);
					dos.writeInt(this.audioCodec);
					dos.writeUTF(this.originRepeaterContext == null ? "" : this.originRepeaterContext);
					if(encInfo != null)
					{
						byte encData[] = encInfo.serialize();
						// The length precedes the bytes so deserialize can size its buffer and
						// check it against what remains.
						dos.writeInt(encData.length);
						dos.write(encData);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
					
				case REPEATER_END:
					serializedHolder.type = 9;
					break;
					
				case REPEATER_TS:
				{
					serializedHolder.type = 9;
					// This timecode is the packet holder's, separate from the event timecode
					// written above; the TS constructor makes them equal.
					dos.writeLong(this.holder.getTimecode());
					dos.writeByte(this.holder.getType());
					dos.writeByte(this.holder.getCodec());
					if(this.holder.isKey() == true)
						dos.writeByte(1);
					else
						dos.writeByte(0);
					byte[] data = this.holder.getPacket().serializePacket();
					// When serializePacket returns null, no payload fields are set and only the
					// header goes out.
					if(data != null)
					{
						serializedHolder.data = data;
						serializedHolder.doffset = 0;
						serializedHolder.dlen = data.length;
					}
					break;
				}

				case REPEATER_RESET:
					break;
									
				case REPEATER_SETCODECINFOVIDEO:
					serializedHolder.type = 9;
					if(codecInfoVideo != null)
					{
						int size = codecInfoVideo.getSerializeSize();
						dos.writeInt(size);
						byte[] resData = new byte[size];
						codecInfoVideo.serialize(resData, 0);
						dos.write(resData);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
					
				case REPEATER_SETCODECINFOAUDIO:
					serializedHolder.type = 9;
					if(codecInfoAudio != null)
					{
						int size = codecInfoAudio.getSerializeSize();
						dos.writeInt(size);
						byte[] resData = new byte[size];
						codecInfoAudio.serialize(resData, 0);
						dos.write(resData);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
					
				case REPEATER_MSG:
					dos.writeUTF(this.repeaterMessage);
					break;
			}
				
			byte[] header = baos.toByteArray();
			
			int hlen = header.length;
			int datalen = hlen - 2;	// packet length, less first two bytes for length
			// Overwrites the reserved prefix; the count excludes the prefix itself, matching the
			// check in deserialize.
			BufferUtils.intToByteArray(datalen, header, 0, 2);
			
			serializedHolder.header = header;
			serializedHolder.hoffset = 0;
			serializedHolder.hlen = hlen;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.getChars(394 / 82, ""),e);
		}

		return serializedHolder;
		
	}	
	
	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec) {
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public LiveStreamPacketizerPacketHolder getHolder() {
		return holder;
	}

	public void setHolder(LiveStreamPacketizerPacketHolder holder) {
		this.holder = holder;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getChunkId() {
		return chunkId;
	}

	public void setChunkId(long chunkId) {
		this.chunkId = chunkId;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}

	public CencInfo getEncInfo()
	{
		return encInfo;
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
