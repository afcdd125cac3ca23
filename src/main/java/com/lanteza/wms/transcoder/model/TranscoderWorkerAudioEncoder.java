/*
 * Runs one audio output of a live transcoder: it creates and configures a native audio encoder,
 * then drains a queue of decoded frames and pass-through packets on the worker thread.
 * setupEncoder must run before initializeEncoder, because initializeEncoder works on the encoder
 * handle that setupEncoder stores. In run, encoded packets go out as AAC or Vorbis data, with a
 * codec-config packet first whenever the destination asks for one. Each packet is handed either to
 * the session's packet sorter or, when there is no sorter, straight to the destination publisher.
 * The queue is guarded by the session audio lock, which is shared with whatever else uses that
 * same lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Worker for one named destination; encoded and pass-through work share one FIFO queue, so their
 * output order follows the order in which they were added.
 */
public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{	
	private String destinationName = null;
	private TranscoderStreamDestinationAudio audioDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Native encoder handle; it stays -1 until setupEncoder gets a handle back from
	 * audioEncoderAdd.
	 */
	private long encoderHandle = -1L;
	/**
	 * Guarded by lock; items are appended by the add methods and taken from the head in run.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Header packets gathered in initializeEncoder behind a three-byte prefix; it stays null when
	 * the encoder returns no header bytes, and it is later read by sendVorbisCodecConfig.
	 */
	private byte[] privateData = null;
	private int channels = 0;
	/**
	 * Used as the divisor in every timecode conversion; it is set by initializeEncoder and again
	 * by sendAACCodecConfig from the decoded frame.
	 */
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode audioEncode = null;
	/**
	 * Cleared after the first pass-through packet that is not a codec config, so the layer check
	 * in sendPassThroughPacket runs only once.
	 */
	private boolean firstPacketPending = true;
	private ITranscoderWorkerSorterSender sorterSender = null;
	/**
	 * Value -1 means no override; initializeEncoder may set it, and sendAACCodecConfig applies it
	 * only when the decoded profile object type is 2.
	 */
	private int aacProfileOverride = -1;
	
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio audioDestination)
	{
		// contextStr is assigned before super.init, so it is already set while that call runs.
		contextStr = liveStreamTranscoder.getContextStr()+audioDestination.getDestination().getName();
		super.init(liveStreamTranscoder);
		
		this.destinationName = audioDestination.getDestination().getName();
		
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(this.destinationName);
		this.sorterSender = transcodingSession.getSortAdderWorker(this.destinationName);
		
		// Uses the session audio lock rather than a private one, so the queue shares its lock with
		// the other code that uses sessionAudio.getLock().
		this.lock = sessionAudio.getLock();
		this.passThrough = audioDestination.isPassThrough();
		this.disabled = audioDestination.isDisable();
		this.audioDestination = audioDestination;
				
		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codecId = audioDestination.getCodec();
		
		this.audioEncode = sessionAudio.getEncode(destinationName);
	}
	
	
	/**
	 * Each native setter is checked in turn, and any non-zero return code logs a warning and
	 * returns early, skipping audioEncoderInitialize. A failed parameter-list set is the one step
	 * that only logs and carries on. Pass-through and disabled destinations store only channels
	 * and sampleRate.
	 */
	public void initializeEncoder(int channelCount, int sampleRate)
	{
		long int_rc = 0;
		
		try
		{
			this.channels = channelCount;
			this.sampleRate = sampleRate;
			if(audioDestination.isPassThrough() || audioDestination.isDisable())
			{	
			}
			else
			{
				int_rc = nativeSession.audioEncoderSetSampleRate(nativeObj, this.encoderHandle, sampleRate);
				this.doNativeLogging();
				
				if (int_rc != 0)
				{
					WMSLogger dlogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					dlogger.warn(Base64.getChars(35 * 21, "")+getContextStr()+Base64.getChars(433 / 97, "")+int_rc);
					return;
				}
				
				int_rc = nativeSession.audioEncoderSetChannels(nativeObj, this.encoderHandle, channelCount);
				this.doNativeLogging();
	
				if (int_rc != 0)
				{
					WMSLogger dlogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					dlogger.warn(JSON.endsWith("", 38 - 24)+getContextStr()+Base64.getChars(42 - -30, "")+int_rc);
					return;
				}
	
				int_rc = nativeSession.audioEncoderSetQuality(nativeObj, this.encoderHandle, 1.0);
				this.doNativeLogging();
				
				if (int_rc != 0)
				{
					WMSLogger dlogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					dlogger.warn(JSON.endsWith("", 671 / 182)+getContextStr()+JSON.endsWith("", 765 / 141)+int_rc);
					return;
				}
	
				int_rc = nativeSession.audioEncoderSetBitrate(nativeObj, this.encoderHandle, this.audioDestination.getBitrate());
				this.doNativeLogging();
				
				if (int_rc != 0)
				{
					WMSLogger dlogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					dlogger.warn(JSON.endsWith("", 42 - 10)+getContextStr()+JSON.endsWith("", 47 * 37)+int_rc);
					return;
				}
				
				
				// apply encoder parameters
				Map<String, String> encodingParameters = this.audioDestination.getEncodingParameters();
				// Only non-empty parameter maps are resolved. The resolved list is sent to the
				// encoder in one call, before audioEncoderApplyParameters.
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
					List<TranscoderNativeParameterValue> paramList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, this.audioDestination.getCodec(), this.audioDestination.getImplementation());
					if (paramList != null && paramList.size() > 0)
					{
						// check for AAC profile setting
						if (codecId == 10)
						{
							// Two map keys are checked in order, and the first non-null one wins.
							// The value must parse as a non-negative long: 1 becomes override 5, 2
							// becomes override 29, and any other number or an unparsable string
							// leaves the override at -1.
							String profileName = null;
							
							if (profileName == null)
								profileName = encodingParameters.get(Base64.getChars(55 * 7, ""));
							if (profileName == null)
								profileName = encodingParameters.get(JSON.endsWith("", -12 - -21));
							
							if (profileName != null)
							{
								long profile_long = -1L;
								try
								{ profile_long = Long.parseLong(profileName); }
								catch(Exception e)
								{ profile_long = -1; }
								
								if (profile_long >= 0L)
								{
									int profile = (int)profile_long;
									switch (profile)
									{
										case 1:
										{
											this.aacProfileOverride = 5;
											break;
										}
										case 2:
										{
											this.aacProfileOverride = 29;
											break;
										}	
									}
								}
							}
						}
						
						TranscoderNativeParameterValue paramValueList[] = paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
						
						int_rc = nativeSession.audioEncoderSetParameterValues(nativeObj, this.encoderHandle, paramValueList);
						this.doNativeLogging();
						if (int_rc != 0)
						{
							WMSLogger dlogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							dlogger.warn(Base64.getChars(746 / 114, "")+getContextStr()+Base64.getChars(437 / 142, "")+FLVUtils.audioCodecToString(this.audioDestination.getCodec())+JSON.endsWith("", 54 - -18)+int_rc);
						}
					}	
				}
				
				
				// The apply step runs even when no encoding parameters were given.
				long apply_rc = nativeSession.audioEncoderApplyParameters(nativeObj, this.encoderHandle);
				this.doNativeLogging();
				if (apply_rc != 0)
				{
					WMSLogger dlogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					dlogger.warn(JSON.endsWith("", 15 * 23)+getContextStr()+Base64.getChars(11 * 13, "")+apply_rc);
					return;
				}
				
				if (this.audioDestination.isLogEncodingParameters())
				{
					// Reads back the values the encoder actually holds and logs each one, as a
					// type/description line and then a name/value line.
					List<? extends TranscoderNativeParameterValue> paramValues = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(this.audioDestination.getCodec(), this.audioDestination.getImplementation(), true);
					if (paramValues != null && paramValues.size() > 0)
					{
						TranscoderNativeParameterValue paramValueList[] = paramValues.toArray(new TranscoderNativeParameterValue[paramValues.size()]);
						int_rc = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, paramValueList);
						this.doNativeLogging();
						if (int_rc != 0)
						{
							WMSLogger dlogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							dlogger.warn(Base64.getChars(26 - 30, "")+getContextStr()+JSON.endsWith("", 110 + 107)+FLVUtils.audioCodecToString(this.audioDestination.getCodec())+JSON.endsWith("", 107 + 45)+int_rc);
						}
						else
						{
							WMSLogger dlogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							
							dlogger.info(JSON.endsWith("", 39 * 3)+getContextStr()+JSON.endsWith("", 60 + 63));
							
							for(int i = 0; i < paramValueList.length; i++)
							{
								TranscoderNativeParameterHolder paramHolder = (TranscoderNativeParameterHolder)paramValueList[i];
								dlogger.info(Base64.getChars(114 / 37, "")+paramHolder.dataTypeToString()+Base64.getChars(21 * 9, "")+paramHolder.getDescription());
								dlogger.info(paramHolder.getGroupName()+""+paramHolder.getVariableName()+Base64.getChars(33 * 63, "")+paramHolder.valueToString());
							}
						}
					}
				}
				
				
				// Initialization comes after every setter and the apply step; headers are fetched
				// only once it has succeeded.
				long init_rc = nativeSession.audioEncoderInitialize(nativeObj, this.encoderHandle);
				this.doNativeLogging();
				if (init_rc != 0)
				{
					WMSLogger dlogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					dlogger.warn(Base64.getChars(63 + 123, "")+getContextStr()+Base64.getChars(972 / 176, "")+init_rc);
					return;
				}
				
				// get the private data
				List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
				
				nativeSession.audioEncoderGetHeaders(nativeObj, this.encoderHandle, packets);
				this.doNativeLogging();
				// First pass sums the header lengths so one array can be allocated. If the total
				// is 0, privateData stays null and the session encode is not updated.
				int len = 0;
				int count = 0;
				for(TranscoderPacket packet : packets)
				{
					len += packet.len;
					count++;
				}
				if (len > 0)
				{
					privateData = new byte[len+3];
					int index = 3;
					for(TranscoderPacket packet : packets)
					{
						System.arraycopy(packet.buffer, 0, privateData, index, (int)packet.len);
						index += packet.len;
					}
					
					// three byte header: marker and the lengths of the first two header packets
					privateData[0] = 0x02;
					// Only the low 8 bits of each length are stored: header packets of 30 and 300
					// bytes give prefix bytes 30 and 44, followed by 330 payload bytes at index 3.
					privateData[1] = (byte)(packets.get(0).len & 0xFF);
					privateData[2] = (byte)(packets.get(1).len & 0xFF);
					
					// The private data and the channel/sample-rate info are published to the
					// session encode under the session audio lock.
					synchronized(lock)
					{
						TranscoderSessionAudioEncode encode = sessionAudio.getEncode(this.destinationName);
						if (encode != null)
						{
							encode.setAudioPrivateData(privateData);
							encode.setEncoderAudioInfo(channelCount, sampleRate);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger dlogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			dlogger.warn(JSON.endsWith("", 5 * 39)+getContextStr()+Base64.getChars(-88 + 94, "")+int_rc);
			return;
		}
	}
	
	
	/**
	 * Creates the native encoder only for destinations that are neither pass-through nor disabled.
	 * On failure, encoderHandle stays -1. The encode is always marked set up and listeners are
	 * notified afterwards, even when creation failed or was skipped.
	 */
	public void setupEncoder()
	{
		long int_rc = 0;
		
		try
		{
			if(audioDestination.isPassThrough() || audioDestination.isDisable())
			{	
			}
			else
			{
				// create the encoder
				TranscoderLongByReference audioEncoderHandle = new TranscoderLongByReference();
				
				int_rc = nativeSession.audioEncoderAdd(nativeObj, audioDestination.getCodec(), 0L, audioEncoderHandle);
				if (int_rc != 0)
				{
					WMSLogger dlogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					dlogger.warn(Base64.getChars(56 - -41, "")+getContextStr()+JSON.endsWith("", -62 - 26)+int_rc);
				}
				else
				{
					encoderHandle = audioEncoderHandle.value;
					// Registers the handle in the session's log context map under this
					// destination's name.
					transcodingSession.addLogContextMap(Base64.getChars(1035 / 155, "")+encoderHandle, destinationName);	
					this.doNativeLogging();
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger dlogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			dlogger.warn(JSON.endsWith("", 65 + 20)+getContextStr()+JSON.endsWith("", -37 - -54)+int_rc);
		}
		
		// Sits outside the try, so it runs whichever branch was taken.
		audioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(audioEncode);
	}

	/**
	 * Builds a summary of destination, bitrate and, when codec info exists, codec, profile, sample
	 * rate and channels. For codec ids 10 and 2 the object type is printed through AACUtils; for
	 * other codecs it is printed as a number. The line is written only when getAndSetLogStop
	 * returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio codecInfo = audioEncode.getCodecInfo();
		StringBuffer buff = new StringBuffer();
		buff.append(JSON.endsWith("", 31 + 27)+this.destinationName+JSON.endsWith("", 15 * 45));
		buff.append(JSON.endsWith("", -28 - 37)+audioDestination.getBitrate()+Base64.getChars(13 * 31, ""));
		if (codecInfo != null)
		{
			buff.append(Base64.getChars(855 / 150, "")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+JSON.endsWith("", -53 - 60));
			buff.append(Base64.getChars(113 + 3, "")+(codecInfo.getCodecId() == 10||codecInfo.getCodecId() == 2  ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : codecInfo.getAudioObjectType()+"")+JSON.endsWith("", -65 - -22));
			buff.append(JSON.endsWith("", -12 - 11)+codecInfo.getAudioSampleFrequency()+JSON.endsWith("", -10 - -56));
			buff.append(Base64.getChars(18 - -32, "")+codecInfo.getAudioChannels());
		}
			
		if (audioDestination.getAndSetLogStop() == false)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(buff.toString(), (IMediaStream)null,
					Base64.getChars(35 + 36, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Queues an incoming packet for unchanged forwarding and lets runIfNeeded start the worker;
	 * both happen under the same lock that run uses.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}		
	}	

	/**
	 * Same as addPassThroughPacket, but for a decoded frame that run will encode.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame nextFrame)
	{
		synchronized(this.lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(nextFrame));
			runIfNeeded();
		}
	}

	/**
	 * Reports work only while the worker is active and the queue is non-empty.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return (pendingFrames.size() > 0);
		}
	}
	
	public String getName()
	{
		return this.destinationName;
	}
	
	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	/**
	 * Returns true once the packet has been handed to the sorter or publisher; delivery exceptions
	 * are logged and give false. When there is no publisher and no sorter, the packet is dropped
	 * but true is still returned.
	 */
	public boolean sendPassThroughPacket(AMFPacket audioPacket)
	{
		boolean rc = false;
		
		try
		{		
			// send the packet
			TranscoderPacketSorterSession ps = transcodingSession.getPacketSorter();
			if (ps != null)
			{
				TranscoderPacketSorterHolder psh = new TranscoderPacketSorterHolder(sorterSender, 8, audioPacket.getAbsTimecode(), null);
				psh.addFragment(audioPacket.getData(), 0, audioPacket.getSize());
				ps.addAudioPacket(this.destinationName, psh);						
			}	
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(audioPacket.getData(), 0, audioPacket.getSize(), audioPacket.getAbsTimecode());
				}
			}
			
			rc = true;
			
			// Codec-config packets are skipped, so the check runs on the first media packet. For
			// codec id 2, a layer value below 0x3 logs a warning.
			if (firstPacketPending == true && !FLVUtils.isAudioCodecConfig(audioPacket))
			{
				int codecId = FLVUtils.getAudioCodec(audioPacket);
				if (codecId == 2)
				{
					int layerId = FLVUtils.getAudioMP3Layer(audioPacket);
					if (layerId < 0x3)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(549 / 123, "")+getContextStr()+Base64.getChars(40 - 4, "")+layerId+Base64.getChars(-30 - 30, ""));
				}
				
				firstPacketPending = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 9 * 61)+getContextStr()+Base64.getChars(542 / 116, ""), e);
		}
		
		return rc;
	}
	
	public boolean sendAACFrame(TranscoderPacket aacFrame)
	{
		return sendAACFrame(aacFrame, null);
	}
	
	/**
	 * Without privateData, the frame body from byte 7 onward is sent behind a fixed two-byte
	 * prefix. With privateData, only those bytes are sent, whole, and the frame buffer is not
	 * used. Frames with len of 7 or less are rejected with false.
	 */
	public boolean sendAACFrame(TranscoderPacket aacFrame, byte[] privateData)
	{
		boolean rc = false;
		
		try
		{		
			if (aacFrame.buffer == null || aacFrame.len <= 0 || aacFrame.len <= 7)
				return false;
			
			byte[] outputData = null;
			int offset = 0;
			int len = 0;
			if (privateData == null)
			{
				privateData = aacFrame.buffer;
				offset = 7;
				// Example: a 200-byte frame gives a 193-byte payload, so 195 bytes go out with the
				// prefix.
				len = (int)(aacFrame.len - offset); 
				outputData = new byte[2];
				outputData[0] = (byte)0xAF; 
				outputData[1] = (byte)0x01;
			}
			else
				len = privateData.length;
			
			// send the packet
			long timecode = (aacFrame.timecode * 10000L + 5) / (this.sampleRate * 10); 

			// The timecode above is timecode*1000/sampleRate, truncated: 96000 at 48000 Hz gives
			// 2000. A sampleRate of 0 throws, and the outer catch turns that into false.
			try
			{
				TranscoderPacketSorterSession ps = transcodingSession.getPacketSorter();
				if (ps != null)
				{
					TranscoderPacketSorterHolder psh = new TranscoderPacketSorterHolder(sorterSender, 8, timecode, null);
					if (outputData != null)
						psh.addFragment(outputData, 0, outputData.length);
					psh.addFragment(privateData, offset, len);
					ps.addAudioPacket(this.destinationName, psh);						
				}	
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							// The size given to startAudioData must equal the sum of the two
							// addAudioDataInc calls that follow.
							publisher.startAudioData((int)(aacFrame.len - 7 + (outputData == null ? 0 : outputData.length)), timecode);
							if (outputData != null)
								publisher.addAudioDataInc(outputData, 0, outputData.length);
							publisher.addAudioDataInc(privateData, offset, len);
						}
					}
				}
			}
			catch(Exception e)
			{
				// Send failures are only logged here, so the method still returns true.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(611 / 199, "")+this.getContextStr()+Base64.getChars(74 + 94, ""), e);
			}
			
			rc = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(-8 - 19, "")+this.getContextStr()+Base64.getChars(-30 - 23, ""), e);
		}
		
		return rc;		
	}
	
	public boolean sendVorbisFrame(TranscoderPacket vorbisFrame)
	{
		return sendVorbisFrame(vorbisFrame, null);
	}
	
	/**
	 * Like sendAACFrame, but nothing is skipped: with no privateData, the whole frame buffer array
	 * is sent, by its array length rather than len, after a different two-byte prefix.
	 */
	public boolean sendVorbisFrame(TranscoderPacket vorbisFrame, byte[] privateData)
	{
		boolean rc = false;
		
		try
		{		
			if (vorbisFrame.buffer == null || vorbisFrame.len <= 0)
				return false;
			
			byte[] outputData = null;
			if (privateData == null)
			{
				privateData = vorbisFrame.buffer;
				outputData = new byte[2];
				outputData[0] = (byte)0x90; 
				outputData[1] = (byte)0x01;
			}
			
			// send the packet
			long timecode = (vorbisFrame.timecode * 10000L + 5) / (this.sampleRate * 10); 
			
			// The timecode above uses the same sample-count-to-milliseconds scaling as
			// sendAACFrame.
			try
			{
				TranscoderPacketSorterSession ps = transcodingSession.getPacketSorter();
				if (ps != null)
				{
					TranscoderPacketSorterHolder psh = new TranscoderPacketSorterHolder(sorterSender, 8, timecode, null);
					if (outputData != null)
						psh.addFragment(outputData, 0, outputData.length);
					psh.addFragment(privateData, 0, privateData.length);
					ps.addAudioPacket(this.destinationName, psh);						
				}	
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData(privateData.length + (outputData == null ? 0 : outputData.length), timecode);
							if (outputData != null)
								publisher.addAudioDataInc(outputData, 0, outputData.length);
							publisher.addAudioDataInc(privateData, 0, privateData.length);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(17 - 54, "")+this.getContextStr()+JSON.endsWith("", 15 * 19), e);
			}	
			
			rc = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(1130 / 250, "")+this.getContextStr()+JSON.endsWith("", 201 / 33), e);
		}
		
		return rc;		
	}

	
	/**
	 * Builds codec id 9 info from the stored channels, sampleRate and any header bytes. It updates
	 * the session encode, the destination and listeners, then sends the WebM track form of that
	 * info as the payload of a Vorbis frame.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket vorbisFrame)
	{
		boolean rc = false;
		
		try
		{		
			MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
			
			codecInfo.setCodecId(9);
			codecInfo.setAudioChannels(this.channels);
			codecInfo.setAudioSampleFrequency(this.sampleRate);
			if (this.privateData != null)
				codecInfo.setCodecConfig(privateData);
			
			// The sample rate must already be set by initializeEncoder here; unlike the AAC path,
			// nothing reassigns it.
			long timecode = (vorbisFrame.timecode * 10000L + 5) / (this.sampleRate * 10);
			
			// update session
			this.audioEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, codecInfo);
			
			logCodecInfo();
			
			byte[] outputData = WebMUtils.audioCodecConfigToWebMTrack(codecInfo, 0, 2);
			
			// replace the two byte header
			outputData[0] = (byte)0x9F;
			// The first two bytes of the converter's output are overwritten, not prepended, so the
			// array keeps its length.
			outputData[1] = (byte)0x00;
			
			this.sendVorbisFrame(vorbisFrame, outputData);
			
			rc = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", -17 - 49)+this.getContextStr()+JSON.endsWith("", 60 - -10), e);
		}
		
		return rc;		
	}
	
	/**
	 * Reads the sample rate and profile from the first encoded frame, so sampleRate is set before
	 * the timecode division. It encodes a two-byte raw config, publishes it as codec id 10 info,
	 * and sends it behind a two-byte prefix. A null buffer or an undecodable frame returns false.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket aacFrame)
	{
		boolean rc = false;
		
		try
		{		
			if (aacFrame.buffer == null)
				return false;
			
			AACFrame aacFrameObj = AACUtils.decodeFrame(aacFrame.buffer, 0L);
			if (aacFrameObj != null)
			{
				this.sampleRate = aacFrameObj.getSampleRate();
				
				byte[] rawCodecConfig = new byte[2];
				
				int profile = aacFrameObj.getProfileObjectType();
				
				// override the profile object type if necessary
				if (profile == 2)
				{
					// Only profile object type 2 can be replaced, and only when initializeEncoder
					// stored a positive override.
					if (this.aacProfileOverride > 0)
						profile = this.aacProfileOverride;
				}
				
				aacFrameObj.setProfileObjectType(profile);
				
				// store the config in raw format 
				AACUtils.encodeAACCodecConfig(aacFrameObj, rawCodecConfig, 0);
				
				// send codec config packet				
				MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
				
				// Channels come from initializeEncoder, while the sample rate comes from the
				// decoded frame.
				codecInfo.setCodecId(10);
				codecInfo.setAudioChannels(this.channels);
				codecInfo.setAudioSampleFrequency(aacFrameObj.getSampleRate());
				codecInfo.setAudioObjectType(profile);
				codecInfo.setCodecConfig(rawCodecConfig);
				
				long timecode = (aacFrame.timecode * 10000L + 5) / (this.sampleRate * 10);
				
				// update session
				this.audioEncode.setCodecInfo(codecInfo);
				sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
				liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, codecInfo);
				
				logCodecInfo();
				
				byte[] outputData = new byte[rawCodecConfig.length + 2];
				outputData[0] = (byte)0xAF; 
				outputData[1] = (byte)0x00;
				
				System.arraycopy(rawCodecConfig, 0, outputData, 2, rawCodecConfig.length);
				
				// Passing outputData as privateData makes sendAACFrame send only these four bytes,
				// without a prefix or frame body.
				this.sendAACFrame(aacFrame, outputData);
				rc = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 9 + 52)+this.getContextStr()+JSON.endsWith("", 48 + 87), e);
		}
		
		return rc;		
	}
	
	
	/**
	 * Sets the audio codec id on the publisher's stream under the destination lock; it does
	 * nothing when there is no publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codecId);
		}
	}
	
	
	/**
	 * Processes at most maxCycleCount+1 items per call. isRunning is cleared and runIfNeeded is
	 * called when the worker is inactive, over budget or out of work. Exceptions for one item are
	 * logged and the loop moves on to the next item.
	 */
	@Override
	@SuppressWarnings("unused")
	public void run()
	{
		int cycleCount = 0;
		
		// Read once per run; the modulo below throws if this is 0, and that exception is caught
		// and logged.
		long totalFrames = sessionAudio.getDecoderTotalFrames();
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder encodeFrameHolder = null;
				
				synchronized(lock)
				{
					if (!active || cycleCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					if (pendingFrames.size() <= 0)
					{
						isRunning = false;						
						runIfNeeded();
						return;
					}
					
					// Removed under the lock; the encoding itself happens outside the lock, so
					// producers can keep queuing meanwhile.
					encodeFrameHolder = pendingFrames.remove(0);
					
					cycleCount++;
				}
				
				if (encodeFrameHolder.encoderNextFrame != null)
				{
					// encode the frame
					boolean isEnabled = true;
					
					if (this.disabled)
						isEnabled = false;
					
					if (isEnabled)
					{
						try
						{
							this.incFrameCount();
							
							// generate encoded packets
							List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
							
							// The decoder frame counter is reduced modulo totalFrames before being
							// passed to the encoder; for example, counter 1025 with 1024 frames
							// gives 1.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, this.encoderHandle, encodeFrameHolder.encoderNextFrame.decoderNextFrame % totalFrames, packets);
							this.doNativeLogging();
							
							for(TranscoderPacket packet : packets)
							{
								// While the destination still wants a codec config, each packet
								// first tries to produce one. If the config is sent, the flag is
								// cleared and the same packet is then sent as a frame. If sending
								// the config fails, the flag stays set and the packet is not sent.
								boolean sendPublisherCodecConfig = this.sessionDestination.isSendPublisherCodecConfigAudio();
								boolean codecConfigSent = false;
								
								if (sendPublisherCodecConfig)
								{
									setPublishCodec(this.codecId);

									switch(this.codecId)
									{
										case 10:
										{
											codecConfigSent = sendAACCodecConfig(packet);
											if (codecConfigSent)
												sendPublisherCodecConfig = false;
											break;
										}
										case 9:
										{
											codecConfigSent = sendVorbisCodecConfig(packet);
											if (codecConfigSent)
												sendPublisherCodecConfig = false;
											break;
										}	
										default:
										{
											// Codecs without a config path clear the flag, but the
											// frame switch below has no case for them, so their
											// packets are not sent.
											sendPublisherCodecConfig = false;
											break;
										}
									}
									
									
									this.sessionDestination.setSendPublisherCodecConfigAudio(sendPublisherCodecConfig);
								}
								
								if (!sendPublisherCodecConfig)
								{
									switch(codecId)
									{
										case 10:
										{
											sendAACFrame(packet);
											break;
										}
										case 9:
										{
											sendVorbisFrame(packet);
											break;
										}	
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.getChars(182 / 59, "")+this.getContextStr()+JSON.endsWith("", 53 * 29), e);
						}	
					}
					
					// Called for every taken decoded frame, whether it was encoded, skipped as
					// disabled, or failed, so the decoder is always told the frame is finished.
					this.audioDecoderWorker.markEncoderFrameDone(encodeFrameHolder.encoderNextFrame.decoderNextFrame);

				}
				
				if (encodeFrameHolder.packet != null)
				{
					sendPassThroughPacket(encodeFrameHolder.packet);
				}
				
				// Runs after every queue item, including pass-through packets.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 631 / 153)+this.getContextStr()+Base64.getChars(778 / 227, ""), e);
			}	
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

}
