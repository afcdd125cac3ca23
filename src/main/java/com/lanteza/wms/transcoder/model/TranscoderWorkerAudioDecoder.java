/*
 * Decodes the session's incoming audio packets with a native decoder and hands each decoded frame
 * slot to the session's audio encoder workers. Packets enter the session audio queue through
 * handlePacket, and run drains that queue under the lock shared with session audio. For each
 * packet, decodePacket first gives it to pass-through encoders. It then reads codec info from a
 * config packet or an early frame, creates the native decoder once and sets up the encoders. The
 * first frame it decodes reveals channels and sample rate, which initialize the encoders and size
 * the decoder buffers. Each later frame is decoded into a ring slot and queued to every encoder
 * that is not pass-through, with a per-slot count of the encoders still pending.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder
  extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio				streamSource = null;
	private TranscoderWorkerAudioEncoder             audioEncoder = null;
    private TranscoderSessionAudio                    sessionAudio = null;
    /**
     * Stays true until a packet with known codec info reaches createDecoder while encoders exist;
     * an early return on a failed config decode leaves it true, so a later packet tries again.
     */
    private boolean                                  needsDecoder = true;
    /**
     * Cleared after setupEncoder has been called once on every encoder worker, which happens with
     * the first packet whose codec could be determined.
     */
    private boolean                           encoderSetupPending = true;
    /**
     * Cleared only when a layer-3 MP3 stream has an unsupported sample rate; while false, packets
     * are still consumed but no frame is decoded.
     */
    private boolean                                 decoderEnabled = true;
    /**
     * Defaults to 3 and is replaced by the layer in the first parsed MP3 header; for codec 2 it
     * overrides the configured decoder implementation.
     */
    private int                                         mp3Layer = 3;
    /**
     * Stays -1 until an MP3 header has been parsed; -1 fails isSupportedSampleRate.
     */
    private int                                    mp3SampleRate = -1;
    /**
     * Counts packets rejected by validatePacket, so their warning can be limited to one in every
     * 250.
     */
    private long                                skippedFrameCount = 0;
    
	/**
	 * contextStr is set before super.init. The session audio object and its lock are read after
	 * it, because they come from transcodingSession. Every synchronized block in this worker uses
	 * that lock.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
    	this.sessionAudio = this.transcodingSession.getSessionAudio();
    	this.lock = this.sessionAudio.getLock();
    	
		this.streamSource = streamSource;
	}
	
    /**
     * Works in two native steps. The first creates buffers for the session's decoder total frames.
     * The second allocates them with a per-frame sample count and the decoded format. If the first
     * step fails, the second is skipped. Failures and exceptions are only logged, and nothing is
     * returned.
     */
    private final void allocateDecoderBuffers(int codecId, int channels, int sampleRate)
    {
		try
		{
			long result = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -41 - 62)+getContextStr()+Base64.getChars(125 + 72, "")+result);
			}
			else 
			{
				// 1024 applies to codec 10 and to any id not listed; ids 2, 11, 7, 8 and 1 get
				// 2048, so a 48000 Hz stereo codec-2 stream allocates 2048-sample frames.
				long numSamplesPerFrame = 1024;
				switch(codecId)
				{
				case 10:
					numSamplesPerFrame = 1024;
					break;
				case 2:
					numSamplesPerFrame = 2048;
					break;
				case 11:
					numSamplesPerFrame = 2048;
					break;
				case 7:
				case 8:
					numSamplesPerFrame = 2048;
					break;
				case 1:
					numSamplesPerFrame = 2048;
					break;
				}

				result = nativeSession.audioDecoderBuffersAllocate(nativeObj, numSamplesPerFrame, channels, sampleRate);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -6 - 26)+getContextStr()+JSON.endsWith("", 11 * 45)+result);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.getChars(-9 + 71, "")+getContextStr()+Base64.getChars(21 * 11, ""), e);
		}
    }

    /**
     * Accepts exactly 32000, 44100 and 48000 Hz; for example, 22050 or the unset value -1 returns
     * false.
     */
    final boolean isSupportedSampleRate(int sampleRate)
    {
    	if(sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Creates, configures and initializes the native decoder in that order, stopping at the first
     * non-zero result and logging it. On success it logs a codec summary and sets log stop on the
     * stream source. The caller clears needsDecoder whether or not this succeeds, so a failure
     * here is not retried.
     */
    private final void createDecoder(int codecId)
    {
		try
		{
			long result = 0;
			int audioDecoderImplementation = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			
			if (codecId == 2)
			{
				// MP3: the decoder implementation follows the stream's layer
				audioDecoderImplementation = mp3Layer;
				// Layer-3 MP3 must have a supported rate; otherwise decoding is switched off for
				// the stream and no native decoder is created.
				if (mp3Layer == 3)
				{
					if(!isSupportedSampleRate(mp3SampleRate))
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(923 / 201, "")+getContextStr()+JSON.endsWith("", 109 + 71)+mp3SampleRate+Base64.getChars(471 / 118, ""));
						decoderEnabled = false;
						return;
					}
				}	
			}
			
			result = nativeSession.audioDecoderCreate(nativeObj, codecId, audioDecoderImplementation);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(15 * 57, "")+getContextStr()+Base64.getChars(89 + 35, "")+result);
			}
			else 
			{
				result = nativeSession.audioDecoderApplyParameters(nativeObj);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 21 * 9)+getContextStr()+Base64.getChars(892 / 145, "")+result);
				}
				else 
				{
					result = nativeSession.audioDecoderInitialize(nativeObj);
					doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 107 - 57)+getContextStr()+JSON.endsWith("", 60 - 5)+result);
					}
					else 
					{
						// Codec info can still be null here. For example, a config packet for a
						// codec other than 10 sets useCodec without storing info, and then an
						// empty summary is logged.
						MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
						StringBuffer infoStr = new StringBuffer();
						if (codecInfo != null)
						{
							infoStr.append(JSON.endsWith("", 46 - -52)+FLVUtils.audioCodecToString(codecInfo.getCodecId())+JSON.endsWith("", 57 * 37));
							// Codecs 10 and 2 print the object type as an AAC profile name; other
							// codecs print the raw number.
							infoStr.append(Base64.getChars(82 - 44, "")+((codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2) ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : codecInfo.getAudioObjectType()+"")+JSON.endsWith("", -16 - -50));
							infoStr.append(JSON.endsWith("", 1111 / 235)+codecInfo.getAudioSampleFrequency()+Base64.getChars(45 * 19, ""));
							infoStr.append(Base64.getChars(-50 - 56, "")+codecInfo.getAudioChannels());
						}
                        WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(infoStr.toString(), null, Base64.getChars(3 * 25, ""), "", 200, liveStreamTranscoder.getStreamName());
						streamSource.setLogStop(true);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.endsWith("", -8 - 2)+getContextStr()+Base64.getChars(17 - -19, ""), e);
		}
    }

    /**
     * Reports no work once the worker is inactive; otherwise session audio decides.
     */
    @Override
    protected boolean isWorkWaiting()
    {
    	synchronized (lock)
    	{
    		if (!active)
    			return false;

    		return sessionAudio.isDecoderWorkWaiting();
    	}
    }

    /**
     * The packet is queued and runIfNeeded is called inside the same lock, so queueing and the run
     * check see one consistent state.
     */
    public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
    	synchronized (lock)
    	{
    		sessionAudio.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			
    		runIfNeeded();
    	}
    }

    /**
     * Passes an encoder's completion of the slot for decoderNextFrame to session audio, which
     * pairs with addEncoderFrameCounter in decodePacket. It then rechecks whether the worker
     * should run.
     */
    public void markEncoderFrameDone(long decoderNextFrame)
    {
    	synchronized (lock)
    	{
    		sessionAudio.markEncoderFrameDone(decoderNextFrame);
    		runIfNeeded();
    	}
    }
    
    /**
     * Advances the session's decoder frame under the lock, then rechecks whether the worker should
     * run.
     */
    public void incDecoderCurrentFrame()
    {
    	synchronized (lock)
    	{
    		sessionAudio.incDecoderCurrentFrame();
    		runIfNeeded();
    	}
    }

    /**
     * Loops over queued packets, choosing the slot and the packet under the lock but decoding
     * outside it, so the lock is not held during native decoding. Each exit clears isRunning and
     * calls runIfNeeded while still holding the lock.
     */
    @Override
    public void run()
    {
		AMFPacket audioPacket = null;
		long decoderNextFrame = -1;
		boolean doPacket = true;
		int hasPacketCounter = 0;

		while(true)
		{
			try
			{
				audioPacket = null;
				decoderNextFrame = -1;
				doPacket = true;

				synchronized (lock)
				{
					// hasPacketCounter counts only packets handed to decodePacket in this call, so
					// maxCycleCount limits one run; filtered packets don't count toward it.
					if (!active || hasPacketCounter > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					// A negative slot ends the run before any packet is popped, so the packet
					// stays queued for later.
					decoderNextFrame = sessionAudio.getDecoderNextFrame();
					if (decoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					TranscoderAMFPacketHolder amfPacketHolder = sessionAudio.popPacket();
					if (amfPacketHolder == null)
					{
						isRunning = false;
						runIfNeeded();
						return;
					} 
					
					audioPacket = amfPacketHolder.packet;

					// With a decoder filter of 255, only codec config packets are decoded; other
					// packets are popped and dropped. A null packet is passed on and ignored by
					// decodePacket.
					if(audioPacket != null && (!FLVUtils.isAudioCodecConfig(audioPacket)) && sessionAudio.getDecoderFilter() == 255)
					{
						doPacket = false;
					}
					
					if (doPacket)
						hasPacketCounter++;
				}
				
				if (doPacket)
					decodePacket(audioPacket, decoderNextFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.getChars(-62 - -64, "")+getContextStr()+JSON.endsWith("", -52 - 37), e);
			}
		}
    }

    /**
     * Only codec 11 payloads are checked, with SpeexUtils; every other codec passes. offset and
     * length describe the payload after the packet's header bytes.
     */
    private final boolean validatePacket(int codecId, byte[] data, int offset, int length, long timecode)
    {
		boolean result = true;

		switch(codecId)
		{
		case 11:
			result = SpeexUtils.validatePacket(data, offset, length);
			break;
		default:
			break;
		}

		return result;
    }
    
	private final void decodePacket(AMFPacket audioPacket, long decoderNextFrame)
    {
		try
		{
			// cleared when every encoder is pass-through
			int doDecode = 1;
			int audioCodecId = 0;
			long lresult = 0;
			byte[] data = null;
			int offset = 0;
			int length = 0;
			long timecode = 0;
			// Ring size for frame slots; the slot used is decoderNextFrame modulo this size, so
			// frame 13 with 8 slots decodes into slot 5.
			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
	   		List<TranscoderWorkerAudioEncoder> audioEncoders = transcodingSession.getAudioEncoderWorkers();

			// Only non-null packets of type 8 are handled; any other packet leaves everything
			// unchanged.
			if (audioPacket != null && audioPacket.getType() == 8)
			{
				// Pass-through encoders get the raw packet. If no encoder needs decoded audio, the
				// frame is counted as sent and all encoder frames are marked done, so the slot is
				// not held. Codec info is still parsed below.
				if(sessionAudio.getPassThroughCount() > 0)
				{
			   		int numDecodeEncoders = 0;
					for(TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
					{
						if(audioEncoder.isPassThrough())
						{
		    				audioEncoder.addPassThroughPacket(audioPacket);
						}
						else
						{
							numDecodeEncoders++;
						}
					}
					if(numDecodeEncoders == 0)
					{
						synchronized (lock)
		    	    	{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
						}
						doDecode = 0;
					}
				}
			
				boolean isCodecConfig = FLVUtils.isAudioCodecConfig(audioPacket);
				data = audioPacket.getData();
				length = audioPacket.getSize();
				
				// Packets of 2 bytes or fewer are ignored entirely, including for codec detection.
				if (length > 2)
				{
    				timecode = audioPacket.getAbsTimecode();
					audioCodecId = FLVUtils.getAudioCodec(data[0]);
					// The payload starts after the first byte; codec 10 has one more header byte,
					// so its payload starts at offset 2.
					offset = 1;
					if (audioCodecId == 10)
					{
						offset = 2;
					}
	
					boolean useCodec = false;
					// Any config packet sets useCodec, but only a parsed codec-10 config stores
					// codec info.
					if (isCodecConfig)
					{
						useCodec = true;
						AACFrame codecFrame = null;
						switch(audioCodecId)
						{
						case 10:
							codecFrame = AACUtils.decodeAACCodecConfig(data, offset);
							if (codecFrame != null)
							{
								// The stored config is every byte from offset to the end; a 4-byte
								// packet with offset 2 yields 2 config bytes.
								byte[] configData = new byte[audioPacket.getSize()-offset];
								System.arraycopy(data, offset, configData, 0, configData.length);

								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(10);
								codecInfo.setAudioObjectType(codecFrame.getProfileObjectType());
								codecInfo.setAudioSamplesPerFrame(codecFrame.getSampleCount());
								codecInfo.setAudioChannels(codecFrame.getChannels());
								codecInfo.setAudioSampleFrequency(codecFrame.getSampleRate());
								codecInfo.setCodecConfig(configData);
								sessionAudio.setCodecInfo(codecInfo);
				            	liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
							}
							break;
							
						default:
							break;
						}
					}
					else if (needsDecoder || encoderSetupPending)
					{
						switch(audioCodecId)
						{
						case 1:
						{
							useCodec = false;

			                // Too short, or failed parsing below, leaves useCodec false, so a
			                // later packet is tried again.
			                if (audioPacket.getSize() < 9)
			                	break;

			                byte[] initBuffer = audioPacket.getData();
			                offset = 1;
			            	// The frame is parsed from just after the one-byte header through the
			            	// end of the packet.
			            	AC3Frame decodeAC3Frame = AC3Utils.decodeAC3Frame(initBuffer, offset, audioPacket.getSize() - 1);
			            	if (decodeAC3Frame == null)
			            		break;

			            	MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(1);
							codecInfo.setAudioObjectType(0);
							codecInfo.setAudioSamplesPerFrame(decodeAC3Frame.getSamplesPerFrame());
							codecInfo.setAudioChannels(decodeAC3Frame.getChannels());
							codecInfo.setAudioSampleFrequency(decodeAC3Frame.getSampleRate());
							codecInfo.setCodecConfig(AC3Utils.getCodecConfig(decodeAC3Frame));
							sessionAudio.setCodecInfo(codecInfo);

							useCodec = true;
			            	liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);

			                break;
						}
						
						case 2:
						{
							useCodec = false;

			                // Four header bytes must follow the one-byte prefix, so at least 5
			                // bytes are needed.
			                if (audioPacket.getSize() < 5)
			                	break;

			                byte[] scratchByte = new byte[4];
			                MP3HeaderData mp3Header = new MP3HeaderData();
			                System.arraycopy(audioPacket.getData(), offset, scratchByte, 0, scratchByte.length);
			            	// A zero result means no valid header was found; useCodec stays false
			            	// and the next packet is tried.
			            	int header = MP3BufferedDecoder.syncHeader((byte)0, scratchByte, mp3Header);
			                if (header == 0)
			                	break;
			                
			            	MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);

			            	// mode 3 is single channel, every other mode is two channels
			            	int channels = 2;
			                switch(mp3Header.h_mode)
			                {
			                case 0:
			                case 1:
			                case 2:
			                	channels = 2;
			                    break;
			                case 3:
			                	channels = 1;
			                	break;
			                }

			            	MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(2);
							codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
							codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
							codecInfo.setAudioChannels(channels);
							codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));

		                	// Kept for createDecoder, which picks the implementation from the
		                	// layer and checks the rate.
		                	mp3Layer = mp3Header.h_layer;
		                	mp3SampleRate = MP3BufferedDecoder.frequency(mp3Header);

		                	sessionAudio.setCodecInfo(codecInfo);
							
							useCodec = true;
			            	liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);

			                break;
						}
						
						case 7:
						case 8:
						{
			                // Channels are fixed at 1. The rate stays 8000 unless a stream with
			                // the transcoder's stream name has an RTP audio track, whose timescale
			                // replaces it.
			                int channels = 1;
							int sampleRate = 8000;
							IMediaStream mediaStream = null;
	
							// the RTP audio track's timescale gives the sample rate
							String appInstanceName = liveStreamTranscoder.getStreamName();
							if (appInstanceName != null)
							{
								mediaStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(appInstanceName);
								if (mediaStream != null)
								{
	 		        				RTPStream rtpStream = mediaStream.getRTPStream();
	 		        				if(rtpStream != null)
	 		        				{
	 		        					RTPTrack rtpTrack = rtpStream.getAudioTrack();
	                    				if(rtpTrack != null)
	                    				{
	    			                	    sampleRate = rtpTrack.getTimescale();
	                    				}
	 		        				}
								}
							}
							
			            	MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(audioCodecId);
							codecInfo.setAudioObjectType(0);
							codecInfo.setAudioSamplesPerFrame(1024);
							codecInfo.setAudioChannels(channels);
							codecInfo.setAudioSampleFrequency(sampleRate);
							sessionAudio.setCodecInfo(codecInfo);
							useCodec = true;
			            	liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
			                break;
						}
						
						case 11:
						{
			            	// Codec 11 uses fixed values: mono, 16000 Hz, 320 samples per frame
			            	// and object type 1. None are read from the packet.
			            	MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(11);
							codecInfo.setAudioObjectType(1);
							codecInfo.setAudioSamplesPerFrame(320);
							codecInfo.setAudioChannels(1);
							codecInfo.setAudioSampleFrequency(16000);
							sessionAudio.setCodecInfo(codecInfo);
							useCodec = true;
			            	liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
			                break;
						}
						
						default:
							break;
						}
					}
					
					if (doDecode == 1)
					{
						if (useCodec)
						{
		                	if (sessionAudio.getEncoderCount() > 0 && needsDecoder) // the transcoder can be created with only passthrough sessions so just skip the decoder
		                	{
			            		// A config packet is also fed to the new decoder. If that fails,
			            		// the method returns before needsDecoder is cleared.
			            		createDecoder(audioCodecId);
			            		
			            		if (isCodecConfig)
			            		{
		                			lresult = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, offset, length-offset);
					                doNativeLogging();
					                if (lresult != 0)
					                {
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 8 - 28)+getContextStr()+JSON.endsWith("", -20 - 40)+lresult);
					                	return;
					                }	            			
			            		}
			            					                
			            		needsDecoder = false;
			        		}

			            	// Runs once, as soon as codec info is known, whether or not a native
			            	// decoder was created.
			            	if (encoderSetupPending)
			            	{
				        		for(TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
				        		{
			                		audioEncoder.setupEncoder();
				        		}
				        		encoderSetupPending = false;
			            	}
						}
						
						// Decoding needs a frame packet, a created decoder, finished encoder
						// setup, an enabled decoder and at least one encoder.
						if (!isCodecConfig && !needsDecoder && !encoderSetupPending && decoderEnabled && sessionAudio.getEncoderCount() > 0)
						{
            				long isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
            		        doNativeLogging();
            				// Until the native decoder reports a first frame, the packet is used
            				// to prime it and learn the output format.
            				if (isFirstFrameDecoded == 0)
            				{
            					// codecs 7 and 8 are started with an init buffer holding the sample rate and channel count
    							if ((audioCodecId == 7) || (audioCodecId == 8))
    							{
        							// Layout: byte 0 is 0x01, bytes 1 to 4 hold the sample rate
        							// and bytes 5 to 8 the channel count; with defaults that is 1,
        							// 8000 and 1.
        							byte[] initBuffer = new byte[9];

    							    int sampleRate = 8000;
    								int channels = 1;
    								IMediaStream mediaStream = null;

    								String appInstanceName = liveStreamTranscoder.getStreamName();
    								if (appInstanceName != null)
    								{
    									mediaStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(appInstanceName);
    									if (mediaStream != null)
    									{
         		        				RTPStream rtpStream = mediaStream.getRTPStream();
         		        				if (rtpStream != null)
         		        				{
        		        					RTPTrack rtpTrack = rtpStream.getAudioTrack();
     		                                if (rtpTrack != null)
     		                                {
         			                	    sampleRate = rtpTrack.getTimescale();
     		                                }
         		        				}
    									}
    								}
    								int offset1 = 0;
                                	initBuffer[offset1++] = 0x01;
                                    BufferUtils.intToByteArray(sampleRate, initBuffer, offset1, 4);
                                    offset1 += 4;
                                    BufferUtils.intToByteArray(channels, initBuffer, offset1, 4);

    				            	lresult = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, initBuffer, 0, initBuffer.length);
    				                doNativeLogging();
    				                if (lresult != 0)
    								{
    									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 372 / 60)+getContextStr()+Base64.getChars(1092 / 183, "")+lresult);
    				                	return;
    								}
    							}
    							else
    							{
			            			// Other codecs prime the decoder with the packet's own
			            			// payload; after priming, the same packet is decoded again as
			            			// a regular frame below.
			            			lresult = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, offset, length-offset);
					                doNativeLogging();
					                if (lresult != 0)
					                {
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 372 / 60)+getContextStr()+Base64.getChars(1092 / 183, "")+lresult);
					                	return;
					                }
    							}
			                
			            		// If the decoder still has no first frame, the method returns;
			            		// encoders and buffers stay uninitialized until a later packet
			            		// succeeds.
			            		isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
				        		if (isFirstFrameDecoded == 0)
				        			return;

				        		// Channels and rate come from the native decoder, not the parsed
				        		// codec info, so the encoders match the real decoded output.
				        		TranscoderLongByReference sampleRateRef = new TranscoderLongByReference();
				        		nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRateRef);
				        		doNativeLogging();
				        		int sampleRate = (int)sampleRateRef.value;

				        		TranscoderLongByReference channelsRef = new TranscoderLongByReference();
				        		nativeSession.audioDecoderGetChannels(nativeObj, channelsRef);
				        		doNativeLogging();
				        		int channels = (int)channelsRef.value;

				        		// Encoders are initialized before the decoder buffers are
				        		// allocated and before session audio records the format.
				        		for(TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
				        		{
				        			audioEncoder.initializeEncoder(channels, sampleRate);
				        		}

				        		allocateDecoderBuffers(audioCodecId, channels, sampleRate);
				        		sessionAudio.setDecoderAudioInfo(channels, sampleRate);
            				}
            				
            				// The packet that just primed the decoder falls through to here and is
            				// decoded into its slot.
            				if (isFirstFrameDecoded != 0)
            				{
            					lresult = 0;
            					if (validatePacket(audioCodecId, data, offset, length-offset, timecode))
            					{
									lresult = nativeSession.audioDecoderDecodeFrame(nativeObj, data, offset, length-offset, timecode, decoderNextFrame % decoderTotalFrames);
            					}
            					else
            					{
	            					// Logs at skip counts 0, 250 and 500, which appear as 1, 251
	            					// and 501.
	            					if (skippedFrameCount % 250 == 0)
	            					{
	            						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 42 + 42)+getContextStr()+FLVUtils.audioCodecToString(audioCodecId)+JSON.endsWith("", 1064 / 233)+(skippedFrameCount+1));
	            					}	
	        				    	
	        				    	skippedFrameCount++;
            					}
			                    doNativeLogging();
			                    if (lresult != 0)
			                        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -58 - 43)+getContextStr()+JSON.endsWith("", -61 - -16)+lresult);
			                    else
			                    {
					    	    	// Under the lock, the sent-frame count rises and every
					    	    	// non-pass-through encoder receives a frame naming this slot.
					    	    	// The counter records how many encoders must report the slot
					    	    	// done through markEncoderFrameDone.
					    	    	synchronized (lock)
					    	    	{
						    	    	sessionAudio.incDecoderSentFrames();
	
						    	    	int numEncoders = 0;
						    	    	for(TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
						        		{
						    	    		if(audioEncoder.isPassThrough())
						    	    			continue;
						    	    		
						    	    		numEncoders++;
						    	    		
						    	    		TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
			                        		decodedFrame.decoderNextFrame = decoderNextFrame;
			                        		audioEncoder.addEncoderFrame(decodedFrame);
						        		}
						                if (numEncoders > 0)
						        		{
						        			sessionAudio.addEncoderFrameCounter(decoderNextFrame, numEncoders);
						        		}
					    	    	}
			                    }
            				}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(47 * 33, "")+getContextStr()+Base64.getChars(18 + 8, ""), e);
		}
    }
}
