/*
 * Turns RTP packets carrying MPEG-4 LATM audio into per-frame packets written to the track. On the
 * first packet, the track's hex config string is read bit by bit through readStreamMuxConfig,
 * readAudioSpecificConfig and readGASpecificConfig, and the result is reduced to a two-byte codec
 * config stored on the track; if that fails, defaults are used instead. Each later packet is
 * checked for SSRC, stripped of padding and passed to sequence tracking. Once RTCP time sync is
 * ready, the payload is cut into frames by frameLengthType, and each frame is written with a
 * timestamp that advances by one frame of samples. lastTimecode links handleRTPPacket to
 * getAdjTimecode, which the RTCP event handler registered in startup can query.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int DEFAULT_TIMESCALE = 32000;
	public static final int DEFAULT_CHANNELS = 2;
	public static final int MAX_LENTEST_COUNT = 10;
	
	/**
	 * Holds the fields read by readGASpecificConfig; any field not present in the bitstream stays
	 * at its default of zero.
	 */
	class GASpecificConfig
	{
        int frameLengthFlag = 0;
        int dependsOnCoreCoder = 0;
        int coreCoderDelay = 0;
        int extensionFlag = 0;
        int layerNumber = 0;
                
        @Override
        public String toString()
        {
            // Each field value is appended after its own label string, so the output order follows
            // the append order below.
            StringBuffer sb = new StringBuffer();
            sb.append(JSON.endsWith("", 297 / 47));
            sb.append(Base64.getChars(81 + 6,"")+frameLengthFlag);
            sb.append(Base64.getChars(39 * 17,"")+dependsOnCoreCoder);
            sb.append(JSON.endsWith("", 83 - 17)+coreCoderDelay);
            sb.append(Base64.getChars(404 / 107,"")+extensionFlag);
            sb.append(JSON.endsWith("", 11 - -61)+layerNumber);
            sb.append("");
            
            return sb.toString();
        }
    }
	
	/**
	 * After SBR signalling has been parsed, audioObjectType holds the object type read after the
	 * extension fields, and extensionObjectType holds 5.
	 */
	class AudioSpecificConfig
	{
        int audioObjectType = 0;
        int extensionObjectType = 0;
        int samplingFrequencyIndex = 0;
        int samplingFrequency = 0;
        int extensionSamplingFrequencyIndex = 0;
        int extensionSamplingFrequency = 0;
        int channelConfiguration = 0;
        int sbrPresent = 0;
        int extensionFlag = 0;
        GASpecificConfig gaSpecificConfig = null;
        
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(JSON.endsWith("", 990 / 200));
            sb.append(Base64.getChars(39 + 109,"")+audioObjectType);
            sb.append(JSON.endsWith("", 15 + 122)+extensionObjectType);
            sb.append(Base64.getChars(40 - -24,"")+samplingFrequencyIndex);
            sb.append(JSON.endsWith("", 101 + 20)+samplingFrequency);
            sb.append(JSON.endsWith("", 14 + 117)+extensionSamplingFrequencyIndex);
            sb.append(Base64.getChars(94 / 31,"")+extensionSamplingFrequency);
            sb.append(Base64.getChars(20 + 122,"")+channelConfiguration);
            sb.append(Base64.getChars(41 - 31,"")+sbrPresent);
            sb.append(JSON.endsWith("", 57 + 2)+extensionFlag);
            // A missing GA config is printed as a fixed label rather than as "null".
            sb.append(JSON.endsWith("", -66 - 17)+(gaSpecificConfig == null ? JSON.endsWith("", 13 * 19):gaSpecificConfig.toString()));
            sb.append("");
            
            return sb.toString();
        }
    }

	
	/**
	 * Only the values of the first program and first layer survive parsing, because
	 * readStreamMuxConfig stops its loops after them.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int otherDataLengthBits = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;
		
		@Override
        public String toString()
        {
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.getChars(889 / 206,""));
			sb.append(JSON.endsWith("", 5 * 17)+audioMuxVersion);
			sb.append(JSON.endsWith("", 56 - -54)+audioMuxVersionA);
			sb.append(JSON.endsWith("", 41 * 29)+otherDataLengthBits);
			sb.append(Base64.getChars(42 - -32,"")+allStreamsSameTimeFraming);
			sb.append(JSON.endsWith("", 205 / 67)+numSubFrames);
			sb.append(Base64.getChars(18 + 84,"")+numProgram);
			sb.append(Base64.getChars(284 / 56,"")+frameLengthType);
			sb.append(JSON.endsWith("", 89 - 14)+frameLength);
			sb.append(JSON.endsWith("", 3 - -49)+latmBufferFullness);
			sb.append(JSON.endsWith("", 573 / 137)+(audioSpecificConfig == null ? JSON.endsWith("", 114 + 63):audioSpecificConfig.toString()));
			sb.append("");
	        return sb.toString();
        }
		
		public int getNumberSubFrames()
		{
            return numSubFrames;
		}
		
		public byte[] getCodecConfig()
		{
			// With no parsed AudioSpecificConfig, as in the fallback config that handleRTPPacket
			// creates, index 5 and two channels are used.
			int idx = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int channels = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration;
			
			
			// Worked example for idx 5 and channels 2: byte 0 is 16+2 = 0x12; byte 1 is (byte)640
			// = 0x80, plus 16, giving 0x90. The codec config is therefore 0x12 0x90.
			byte[] codecConfig = new byte[2];
			codecConfig[0] = 16;
			codecConfig[0] = (byte)(codecConfig[0] + (idx >> 1));
			codecConfig[1] = 0;
			// The byte cast keeps only the lowest bit of idx, which lands in the top bit; the
			// higher index bits went into byte 0 through idx >> 1.
			codecConfig[1] = (byte)(codecConfig[1] + (idx << 7));
			codecConfig[1] = (byte)(codecConfig[1] + (channels << 3));
			
			return codecConfig;
		}
	}

	
	/**
	 * Cleared after the first frame, so the codec config is written to the track once, at that
	 * frame's timecode.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Stays -1 until the first RTP packet is handled; getAdjTimecode returns -1 while it is unset.
	 */
	private long lastTimecode = -1;
	/**
	 * Set on the first packet whether or not parsing succeeds, so the track config is read only
	 * once.
	 */
	private boolean configParsed = false;
	private boolean fakeConfigUsed = false;
	private int sampleCount = 0;
	private int frameCount = 0;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Set from each packet's 32-bit RTP timestamp, then moved forward with setAbs for every extra
	 * frame in the same packet.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
    
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{	
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(21*35,""));
	}
	
	
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts only audio tracks whose sample type, lowercased, starts with a fixed prefix; a
		// null sample type is rejected.
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			// Locale.ENGLISH keeps the lowercasing independent of the default locale.
			if (sampleType!=null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.getChars(-64 - 59,"")))
				return true;
		}
		return false;
	}
		
	@Override
	public void handleRTCPPacket(SocketAddress localAddress, RTPTrack rtpTrack, byte[] rtcpBuf, int offset, int size)
	{
		// The base class and the debug log see every RTCP packet; only packets that pass the SSRC
		// check reach rtcpHandler.
		super.handleRTCPPacket(localAddress, rtpTrack, rtcpBuf, offset, size);
		
		if (debugLog)
		{
			int sz = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(24 + 123,"")+rtpTrack.getTrackId()+""+size+Base64.getChars(59 * 57,"")+DebugUtils.formatBytesShort(rtcpBuf, offset,sz)+"");
		}

		if (!checkRTCPSSRC(localAddress, rtpTrack, rtcpBuf, offset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(localAddress, rtpTrack, rtcpBuf, offset, size);
	}
	
	

	/**
	 * Reads a 2-bit count n, then n+1 bytes in big-endian order. For example, bits 01 followed by
	 * 0x01 0x2C give 0x012C = 300.
	 */
	private final int readLatmValue(BitReader bitReader)
	{
		int value = 0;
		int bytesForValue = bitReader.getInt(2);               
		for (int i=0; i<=bytesForValue; i++)
		{
            value = (value << 8) + bitReader.getInt(8);
		}
		return value;
	}
	
	/**
	 * Reads frameLengthFlag and dependsOnCoreCoder, then a 14-bit coreCoderDelay only when
	 * dependsOnCoreCoder is 1, then extensionFlag.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader bitReader, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		
		try
        {
        	gaSpecificConfig.frameLengthFlag = bitReader.getInt(1);
        	gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);
        	if (gaSpecificConfig.dependsOnCoreCoder == 1)
        		gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
        	gaSpecificConfig.extensionFlag = bitReader.getInt(1);

        	if (audioSpecificConfig.channelConfiguration ==  0)
        		WMSLoggerFactory.getLogger(null).warn(Base64.getChars(53 + 21,""));
        	
        	// Object types 6 and 20 carry an extra 3-bit layer number; for all other types it
        	// stays 0.
        	if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
        		gaSpecificConfig.layerNumber = bitReader.getInt(3);
        	
        	if (gaSpecificConfig.extensionFlag == 1)
        	{
        		WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 37 * 43));
        	}
        }
        catch (Exception e)
        {
        	// If a read fails, the fields read so far are kept and the partial object is still
        	// returned.
        	WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 13 * 29),e);        	
        }
		
		return gaSpecificConfig;		
	}
	
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
		
		try
        {
        	audioSpecificConfig.audioObjectType = bitReader.getInt(5);
        	// 31 is an escape value: the real type is 32 plus the next 6 bits, so the result
        	// ranges from 32 to 95.
        	if (audioSpecificConfig.audioObjectType == 31)
        		audioSpecificConfig.audioObjectType = 32+bitReader.getInt(6);
        	
        	audioSpecificConfig.samplingFrequencyIndex = bitReader.getInt(4);
        	// Index 15 means an explicit 24-bit frequency follows; any other index is looked up in
        	// the table.
        	if (audioSpecificConfig.samplingFrequencyIndex == 15)
        		audioSpecificConfig.samplingFrequency = bitReader.getInt(24);
        	else
        		audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
        	
        	audioSpecificConfig.channelConfiguration = bitReader.getInt(4);
        	
        	// Type 5 signals SBR: the extension sampling frequency is read first, and then the
        	// underlying object type is read again with the same escape rule.
        	if (audioSpecificConfig.audioObjectType == 5)
        	{
        		audioSpecificConfig.extensionObjectType = audioSpecificConfig.audioObjectType;
        		audioSpecificConfig.sbrPresent = 1;
        		audioSpecificConfig.extensionSamplingFrequencyIndex = bitReader.getInt(4);
        		
        		if (audioSpecificConfig.extensionSamplingFrequencyIndex == 15)
                	audioSpecificConfig.extensionSamplingFrequency = bitReader.getInt(24);
                else
                	audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];
        		
        		audioSpecificConfig.audioObjectType = bitReader.getInt(5);
            	if (audioSpecificConfig.audioObjectType == 31)
            		audioSpecificConfig.audioObjectType = 32+bitReader.getInt(6);
        	}
        	
        	// Only the listed object types have a GA config parsed; any other type leaves
        	// gaSpecificConfig null and logs its value.
        	switch (audioSpecificConfig.audioObjectType)
    		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				audioSpecificConfig.gaSpecificConfig = readGASpecificConfig(bitReader, audioSpecificConfig);
				break;
			default:
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 265 / 56)+audioSpecificConfig.audioObjectType);
    		}
    		
			// This second switch only logs a warning for the listed types; it reads no bits.
			switch (audioSpecificConfig.audioObjectType)
    		{
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				WMSLoggerFactory.getLogger(null).warn(Base64.getChars(1667 / 241,""));
				break;
	        }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(null).warn(Base64.getChars(3 - -13,""),e);        	
        }
		
		return audioSpecificConfig;
	}
	
	
	/**
	 * Any exception is caught here, so the caller always gets an object back, holding whatever
	 * fields were read before the failure.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader bitReader)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();
		
		try
        {
			streamMuxConfig.audioMuxVersion = bitReader.getInt(1);
			streamMuxConfig.audioMuxVersionA = 0;
			if (streamMuxConfig.audioMuxVersion == 1)
				streamMuxConfig.audioMuxVersionA = bitReader.getInt(1);
			
			streamMuxConfig.otherDataLengthBits = 0;
			
			// When audioMuxVersionA is 1, nothing after the version bits is read, and the
			// remaining fields keep their defaults.
			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				if (streamMuxConfig.audioMuxVersion == 1)
					streamMuxConfig.otherDataLengthBits = readLatmValue(bitReader);
				
				streamMuxConfig.allStreamsSameTimeFraming = bitReader.getInt(1) == 1;
				if (!streamMuxConfig.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 35 * 61)+streamMuxConfig.allStreamsSameTimeFraming);
				
				streamMuxConfig.numSubFrames = bitReader.getInt(6);
				streamMuxConfig.numProgram = bitReader.getInt(4);
				
				// The loops use <=, so numProgram+1 programs and layerNum+1 layers are counted.
				// The first layer of the first program never reads a useSameConfig bit.
				for (int progSiteCnt=0; progSiteCnt<=streamMuxConfig.numProgram; progSiteCnt++)
				{
					int layerNum = bitReader.getInt(3);
					for (int laySiteCnt=0; laySiteCnt<=layerNum; laySiteCnt++)
					{
						boolean useSameConfig = false;
						if (progSiteCnt > 0 || laySiteCnt > 0)
						{
							useSameConfig = bitReader.getInt(1) == 1;
						}
						if (!useSameConfig)
						{
							// With audioMuxVersion 1, no AudioSpecificConfig is read, so
							// getCodecConfig falls back to its defaults.
							if (streamMuxConfig.audioMuxVersion == 0)
							{
								streamMuxConfig.audioSpecificConfig = this.readAudioSpecificConfig(bitReader);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -10 - -8));
							}
						}
						
						// Type 0 reads an 8-bit buffer fullness and type 1 a 9-bit fixed frame
						// length. Other types leave both fields at zero, and handleRTPPacket then
						// writes no frames.
						streamMuxConfig.frameLengthType = bitReader.getInt(3);
						if (streamMuxConfig.frameLengthType == 0)
						{
							streamMuxConfig.latmBufferFullness = bitReader.getInt(8);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							streamMuxConfig.frameLength = bitReader.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.getChars(210,"") + streamMuxConfig.frameLengthType);
						}
						
						// Parsing stops after the first layer, and the break below stops it after
						// the first program.
						if (layerNum > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 77) + layerNum);
							break;
						}
					}
					
					if (streamMuxConfig.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.getChars(39,"")+streamMuxConfig.numProgram);
						break;						
					}
				}	
			}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 569 / 100),e);        	
        }
		
		return streamMuxConfig;
	}

	/**
	 * Returns true when the track info decodes from hex. readStreamMuxConfig returns an object
	 * even after a read error, so a partial config can be accepted here.
	 */
	private final boolean parseTrackConfig(RTPTrack rtpTrack)
	{
		boolean result = false;
		String trackConfig = rtpTrack.getTrackInfo(JSON.endsWith("", -20 - 9));
		if (trackConfig != null)
		{
			// A null result from the hex decode leaves result false, and handleRTPPacket then uses
			// the fallback config.
			byte[] codecConfig = BufferUtils.decodeHexString(trackConfig);
			
			if (codecConfig != null)
			{
				BitReader bitReader = new BitReader(codecConfig);
				
				try
				{
					streamMuxConfig = readStreamMuxConfig(bitReader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 1301 / 218),e);
					return result;
				}
				
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars(-72,"")+streamMuxConfig.toString());
					// The two-byte config derived from the parsed values replaces the track's
					// codec config.
					rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
					result = true;
				}
				
			}
		}
		return result;
	}
	
	
	/**
	 * Uses the same packing as StreamMuxConfig.getCodecConfig, but with the caller's index and
	 * channel count; for example, 5 and 2 give 0x12 0x90.
	 */
	public byte[] getFakeCodecConfig(int idx, int channels)
	{	
		byte[] codecConfig = new byte[2];

		codecConfig[0] = 16;
		codecConfig[0] = (byte)(codecConfig[0] + (idx >> 1));
		codecConfig[1] = 0;
		codecConfig[1] = (byte)(codecConfig[1] + (idx << 7));
		codecConfig[1] = (byte)(codecConfig[1] + (channels << 3));
		return codecConfig;
	}	
	
	
	@Override
	public void handleRTPPacket(SocketAddress localAddress, RTPTrack rtpTrack, byte[] rtpBuf, int offset, int size)
	{	
		// The base class and the receiver report handler see every packet, including those that
		// the SSRC check below rejects.
		super.handleRTPPacket(localAddress, rtpTrack, rtpBuf, offset, size);
		
		if (debugLog)
		{
			int sz = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1052 / 233)+rtpTrack.getTrackId()+""+size+Base64.getChars(102 - 97,"")+DebugUtils.formatBytesShort(rtpBuf, offset,sz)+"");
		}
		
		receiverReportHandler.handleRTPPacket(localAddress, rtpTrack, rtpBuf, offset, size);

		if (!checkRTPSSRC(localAddress, rtpTrack, rtpBuf, offset, size))
		{
			return;
		}	
		
		// size is reduced by the padding, so the frame bounds below never reach into padding
		// bytes.
		size = removeRTPPadding(rtpBuf, offset, size);
		
		rtpSequence.handleRTPPacket(rtpTrack, rtpBuf, offset, size);

		// The RTP timestamp is the 4 bytes starting at byte 4 of the fixed header.
		long avTimecode = BufferUtils.byteArrayToLong(rtpBuf, offset + 4, 4);
		
		rolloverTimestamp.set(avTimecode);
		
		setAudioCodecId(rtpTrack,10);
		
		boolean timeSyncReady = false;
		
		if (!configParsed)
		{
			configParsed = parseTrackConfig(rtpTrack);
			if (!configParsed)
			{
				// no usable stream mux config in the track info: continue with defaults
				streamMuxConfig = new StreamMuxConfig();
				rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
				configParsed = true;
				// Records that the defaults were used, because the track info could not be parsed.
				fakeConfigUsed = true;
			}
		}
		
		try
		{
			boolean hasExtensions = ((rtpBuf[offset + 1] >> 7) & 1) == 1;
			// 12 is the length of the fixed RTP header. skipRTPExtensions returns the offset at
			// which the payload is read.
			int hdrOffset = 12;
			int payloadOffset = 0;
			
			hdrOffset = skipRTPExtensions(rtpBuf, offset, size, hdrOffset);			
			
			if (configParsed)
			{
				
				int packetSize = size-hdrOffset;
				int timecodeScale = rtpTrack.getTimescale();
				// No frames are written until the RTCP handler reports time sync for the current
				// timestamp; until then only lastTimecode is updated.
				timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, rolloverTimestamp.get());	
				if (timeSyncReady)
				{
					if (streamMuxConfig.frameLengthType > 1)
					{
						//other modes not implemented
					}
					else
					{
						do
						{
							int frameLength = 0;
							
							// Type 0 lengths are sums of bytes, and a byte of 255 means another
							// length byte follows. For example, 0xFF 0x2D gives 255+45 = 300 and
							// moves payloadOffset past both bytes.
							if (streamMuxConfig.frameLengthType == 0)
							{
								int nextByte = 0;
								do
								{
									// Each length byte read also uses up one byte of packetSize,
									// so packetSize counts only what is left after it.
									nextByte = rtpBuf[offset+hdrOffset+payloadOffset] & 0xFF;							
									frameLength += nextByte;
									payloadOffset++;
									packetSize--;
								}
								while (nextByte == 255 && frameLength <= packetSize && packetSize > 0);					
							}
							else if (streamMuxConfig.frameLengthType == 1)
							{
								frameLength = streamMuxConfig.frameLength;
							}
							
							// A zero length or a frame that would run past the packet ends
							// processing of this packet; frames already written stay written.
							if (frameLength == 0 || frameLength > packetSize)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.getChars(27*57,"")+frameLength+""+packetSize);
								break;
							}
							
							// Computed inside the loop, so each frame gets the time-synced value
							// of its own advanced timestamp.
							long timecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timecodeScale);
	
							if (codecConfigPending)
							{
								byte[] codecConfig = rtpTrack.getCodecConfig();
								if (codecConfig != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 45 - 29)+DebugUtils.formatBytesShort(codecConfig));
										AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);								
										if (frame != null)
											WMSLoggerFactory.getLogger(null).debug(Base64.getChars(51 * 29,"")+frame.toString());
									}
									// Written before the first frame, with that frame's timecode.
									RTPUtils.writeCodecConfig(rtpTrack, timecode, codecConfig);
								}
								codecConfigPending = false;
							}	
	
							RTPPacket packet = new RTPPacket();
							packet.setType(8);
							packet.setCodec(10);
							packet.setFrameType(15);
							packet.setTimecode(rolloverTimestamp.get());
							// The fragment points into rtpBuf, starting right after the length
							// bytes of this frame.
							packet.addFragment(new PacketFragment(rtpBuf, offset+hdrOffset+payloadOffset, frameLength));
							if (debugLog)
								packet.setDebugLog(true);
							
							packet.write(rtpTrack,timecode);
	
							// For example, with 1024 samples per frame, a second frame in the same
							// packet is stamped 1024 above the first.
							avTimecode = rolloverTimestamp.get() + rtpTrack.getSamplesPerFrame();
							rolloverTimestamp.setAbs(avTimecode);
	
							// The loop goes on while payload bytes are left, so one RTP packet can
							// yield several frames.
							payloadOffset += frameLength;
							packetSize -= frameLength;
	
						}
						while (packetSize > 0);
					}
					
				}
			}
	
			// Updated even when time sync is not ready, so getAdjTimecode has the newest timestamp
			// to offer once sync arrives.
			lastTimecode = rolloverTimestamp.get();
			if (!timeSyncReady)
				checkRTCPMissingWarning();
		}
		catch (Exception e)
		{
			// Any exception is logged and the packet is dropped; the state changed before the
			// exception is kept.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.getChars(31*27,""),e);
		}
	}
	
	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// The event handler is given this object as its timecode provider before it is added as a
		// listener on rtcpHandler.
		rtcpEventHandler.setTimecodeProvider(this);
	
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);		
	}	
	
    @Override
    public void shutdown(RTPTrack rtpTrack)
    {
    }	
	
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{ 
		// Returns -1 until a packet has been seen and time sync is ready for that packet's
		// timestamp; after that, the converted timecode of the last timestamp.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		}
		return -1;
	}
}
