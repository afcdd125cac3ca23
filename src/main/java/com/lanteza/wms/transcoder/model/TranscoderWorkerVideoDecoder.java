/*
 * Decodes queued video packets with a native decoder and hands each decoded frame to the scaler
 * worker. handlePacket appends packets to the shared session queue under the session lock and
 * wakes the worker. run pops packets under that lock, applies the key-frame filter and
 * wait-for-key-frame rule, then calls decodePacket outside the lock. decodePacket uses the first
 * codec config packet to set up the decoder, decoder buffers, encoder buffers and encoders, feeds
 * codec config to the native decoder, and records each sent frame by timecode in pendingFrames.
 * Decoded output is matched back to pendingFrames by timecode; in double-rate deinterlace mode
 * each decoded frame queues a follow-up request for an extra output frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Uses state inherited from the base worker: nativeSession and nativeObj for native calls, lock
 * and active for scheduling, and frameCount for decode notifications.
 */
public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Receives decoded frames; when null, frames are still counted as sent to the session but go
	 * nowhere.
	 */
	private TranscoderWorkerVideoScaler videoScaler = null;
	
	/**
	 * Cleared only when a codec config packet arrives while at least one encoder exists; until
	 * then decodePacket returns before any frame reaches the native decoder.
	 */
	private boolean needsDecoderSetup = true;
	/**
	 * Cleared after the first codec config packet has passed frame size and rate to every encoder
	 * worker, whatever the encoder count.
	 */
	private boolean needsEncoderSetup = true;
	/**
	 * Frames handed to the native decoder but not yet returned, keyed by their composition
	 * timecode; the sorted order lets decodePacket drop every entry older than a returned frame. A
	 * second frame with the same timecode replaces the first.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Replaced in init by the session setting; when it is above zero and this many frames are
	 * pending at a key frame, the decoder is restarted. A value of zero or less turns that check
	 * off.
	 */
	private int pendingFrameMax = 150;
	
	/**
	 * Copy of the last codec config the decoder accepted, including its 5 leading header bytes,
	 * replayed into the decoder after a restart.
	 */
	private byte[] codecConfigBytes = null;
	/**
	 * Length-prefix size of NAL units, taken from the parsed codec config; used to find in-band
	 * config and SEI units inside frames.
	 */
	private int avcNalUnitLen = 4;
	private int hevcNalUnitLen = 4;
	
	/**
	 * Counts native decode and get-frame calls; getContextStr appends it so log lines show how far
	 * decoding had progressed.
	 */
	private long decodeCallCount = 0;
	private boolean warnMissingFrameRate = true;
	private boolean warnMaxFrameRate = true;
	
	/**
	 * Stays true until the native decoder accepts a codec config; while true, every frame is
	 * checked for in-band config and none is decoded.
	 */
	private boolean needsCodecConfig = true;
	/**
	 * Set when the decoder rejects a codec config, so the next attempt first rebuilds the decoder
	 * through configureDecoder.
	 */
	private boolean codecConfigFailed = false;
	private boolean logCodecInfo = true;
	private boolean logFirstFrame = true;
	
	/**
	 * Copied from the source in init; doubles the encoder frame rate and turns on the extra
	 * get-frame request after each decoded frame.
	 */
	private boolean deinterlaceDoubleRate = false;
	private double encoderFrameRate = 0.0; 
	
	/**
	 * Last packet given to the native decoder; its payload is reused for double-rate get-frame
	 * requests.
	 */
	private TranscoderAMFPacketHolder lastPacketHolder = null;
	
	/**
	 * Must run before packets arrive: it takes the pending-frame cap, the session-wide video lock
	 * that handlePacket, run and isWorkWaiting synchronize on, and the scaler worker that receives
	 * decoded frames.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		this.contextStr = liveStreamTranscoder.getContextStr();

		super.init(liveStreamTranscoder);
		
		pendingFrameMax = this.transcodingSession.getDecoderVideoPendingFrameMax();
		
		sessionVideo = this.transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		
		this.sourceVideo = sourceVideo;
		this.videoScaler = this.transcodingSession.getVideoScalerWorker();
		
		deinterlaceDoubleRate = sourceVideo.isDeinterlaceDoubleRate();
		if (deinterlaceDoubleRate)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 59 * 27) + getContextStr() + JSON.endsWith("", 814 / 124));
		}
	}

	@Override
	public String getContextStr()
	{
		return this.contextStr + Base64.getChars(703, "") + decodeCallCount;
	}
	
	/**
	 * Creates encoder buffer sets sized by the encoder total frame count, then registers one
	 * buffer per configured encoder frame size, sized from the decoded width and height, and
	 * stores the returned buffer index in that size holder. A failed set creation stops before any
	 * size is added; a failed add skips only that size and leaves its frame index unset.
	 */
	public void allocateEncoderBuffers(long width, long height)
	{
		long ret = 0;
		try
		{
			long totalFrames = sessionVideo.getEncoderTotalFrames();
			ret = nativeSession.videoEncoderBufferSetsCreate(nativeObj, totalFrames);
			doNativeLogging();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(7 * 27, "") + getContextStr() + Base64.getChars(-16 - -14, ""), e);
		}
		if (ret != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(43 * 37, "")+getContextStr()+Base64.getChars(59 * 21, "")+sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
			List<TranscoderVideoFrameSizeHolder> list = sessionVideo.getEncoderFrameSizes();
			for(TranscoderVideoFrameSizeHolder encoderFrameSize : list)
			{
				encoderFrameSize.calculateActualSize(width, height);
				TranscoderLongByReference valueOut = new TranscoderLongByReference();
				// Starts at -1 so that a call which throws, or returns 0 without writing an index,
				// still fails the valueOut.value < 0 check below and the size is skipped.
				valueOut.value = -1;
				TranscoderVideoFrameSize videoFrameSize = encoderFrameSize.getVideoFrameSize();
				try
				{
					ret = nativeSession.videoEncoderBufferAdd(nativeObj, encoderFrameSize.getActualWidth(), encoderFrameSize.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), videoFrameSize.getScaleMode(), valueOut);
					doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(224, "")+getContextStr()+Base64.getChars(45, "")+encoderFrameSize.toString()+Base64.getChars(-8, ""), e);
				}
				if (ret != 0 || valueOut.value<0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 777) + getContextStr() + Base64.getChars(94 - 73, "")+encoderFrameSize.toString()+JSON.endsWith("", 86 - 32));
					continue;
				}
				encoderFrameSize.setFrameIndex(valueOut.value);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 39 + 107) + getContextStr() + JSON.endsWith("", 20 - 53), e);
		}
		
	}
	
	/**
	 * Runs the native decoder setup in a fixed order: frame size limits when a stream source
	 * exists, create for the codec and chosen implementation, GPU id, per-stream decode
	 * parameters, apply, optional read-back, then initialize. A nonzero return at any step is only
	 * logged and the later steps still run. The first setup passes logParameters true; restarts
	 * and config retries pass false to keep the logs quiet.
	 */
	private final void configureDecoder(int videoCodecId, boolean logParameters)
	{
		try
		{
			long ret = 0;
			
			TranscoderStreamSource streamSource = liveStreamTranscoder.getTranscodingStream().getSource();
			if (streamSource != null)
			{
				nativeSession.videoDecoderSetFrameSizeLimits(nativeObj, streamSource.getDecoderFrameSizeWidthMax(), streamSource.getDecoderFrameSizeHeightMax(),  streamSource.getDecoderFrameSizeWidthMin(), streamSource.getDecoderFrameSizeHeightMin());
				doNativeLogging();
			}
			
			ret = nativeSession.videoDecoderCreate(nativeObj, videoCodecId, liveStreamTranscoder.getDecoderVideoImplementation(videoCodecId), sourceVideo.getFourcc());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(5, "") + getContextStr() + Base64.getChars(-28 - 20, "") + ret);
			
			ret = nativeSession.videoDecoderSetGPUID(nativeObj, sourceVideo.getGPUID());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -53 - -29) + getContextStr() + Base64.getChars(113 + 17, "") + ret);
			
			Map<String, String> encodingParameters = sourceVideo.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size()>0)
			{
				// Turns the string parameter map into native parameter values for implementation
				// 0; an empty result sends nothing to the decoder.
				List<TranscoderNativeParameterValue> nativeParameterList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, 0);
				if (nativeParameterList != null && nativeParameterList.size()>0)
				{
					TranscoderNativeParameterValue nativeParameterValues[] = nativeParameterList.toArray(new TranscoderNativeParameterValue[nativeParameterList.size()]); 
					ret = nativeSession.videoDecoderSetParameterValues(nativeObj, nativeParameterValues);
					doNativeLogging();
					if (ret != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(1144 / 179, "") + getContextStr() + JSON.endsWith("", 54 + 117) + ret);
				}
			}
			ret = nativeSession.videoDecoderApplyParameters(nativeObj);
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 57 * 57) + getContextStr() + JSON.endsWith("", 1250 / 199) + ret);

			// The applied parameters are read back and logged only when this call asked for
			// logging and the source has parameter logging enabled.
			if (logParameters)
			{
				if (sourceVideo.isLogDecodingParameters())
				{
					List<? extends TranscoderNativeParameterValue> nativeParameterList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
					if (nativeParameterList!=null && nativeParameterList.size()>0)
					{
						TranscoderNativeParameterValue nativeValues[] = nativeParameterList.toArray(new TranscoderNativeParameterValue[nativeParameterList.size()]);
						ret = nativeSession.videoDecoderGetParameterValues(nativeObj, nativeValues);
						doNativeLogging();
						if (ret != 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(37 * 7, "") + getContextStr() + JSON.endsWith("", 7 - -43) + ret);
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							
							logger.info(JSON.endsWith("", 76 - 10) + getContextStr() + JSON.endsWith("", 204));
							for(int n = 0; n<nativeValues.length; n++)
							{
								TranscoderNativeParameterHolder nativeValue = (TranscoderNativeParameterHolder)nativeValues[n];
								logger.info(Base64.getChars(5, "") + nativeValue.dataTypeToString() + JSON.endsWith("", -86) + nativeValue.getDescription());
								logger.info(nativeValue.getGroupName() + "" + nativeValue.getVariableName() + Base64.getChars(215, "") + nativeValue.valueToString());
							}
						}
					}
				}
			}
			
			// Initialize follows apply so the decoder starts with the parameters set above.
			ret = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(52 + 81, "")+getContextStr()+JSON.endsWith("", 110)+ret);
			
			if (logParameters)
			{
				MediaCodecInfoVideo videoCodecInfo = sessionVideo.getCodecInfo();
				StringBuffer sb = new StringBuffer();
				if (videoCodecInfo != null)
				{
					sb.append(Base64.getChars(41 - -20, "") + FLVUtils.videoCodecToString(videoCodecInfo.getCodecId()) + Base64.getChars(45 * 63, ""));
					// For codec ids 7 and 12 profile and level are printed through the H264Utils
					// name helpers; other codecs print the raw numbers.
					sb.append(Base64.getChars(803 / 247, "") + (videoCodecInfo.getCodecId() == 7 || videoCodecInfo.getCodecId() == 12 ? H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()) : ( videoCodecInfo.getVideoProfile()+"" )) + Base64.getChars(434 / 78, ""));
					sb.append(Base64.getChars(-26 - 22, "") + ( videoCodecInfo.getCodecId() == 7  || videoCodecInfo.getCodecId() == 12 ? H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()) : ( videoCodecInfo.getVideoLevel()+ "" )) + Base64.getChars(29 - 53, ""));
					sb.append(Base64.getChars(59 * 61, "") + videoCodecInfo.getVideoWidth() + ""+videoCodecInfo.getVideoHeight()+Base64.getChars(171 / 41, ""));
					sb.append(JSON.endsWith("", 37 * 27) + videoCodecInfo.getDisplayWidth() + ""+videoCodecInfo.getDisplayHeight()+Base64.getChars(25 * 35, ""));
					sb.append(Base64.getChars(1252 / 246, "") + videoCodecInfo.getFrameRate());
				}

				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, Base64.getChars(1004 / 216, ""), "", 200, liveStreamTranscoder.getStreamName());
				sourceVideo.setLogStop(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.getChars(84 + 125, "") + getContextStr() + JSON.endsWith("", 716 / 114), e);
		}
	}
	
	/**
	 * Allocates the decoder's output slots, decoderTotalFrames of them; decodePacket addresses a
	 * slot as decoderNextFrame modulo that count.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
			long ret = 0;
			ret = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 11 * 3) + getContextStr() + JSON.endsWith("", 585) + ret);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 143 / 31) + getContextStr() + JSON.endsWith("", 61 * 19), e);
		}
	}
	
	/**
	 * Reports no work once the worker is inactive; otherwise defers to the session's decoder queue
	 * state, read under the shared lock.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Enqueueing and the wake-up happen under the same lock that run holds while deciding to exit,
	 * so a packet added here is seen either by the running loop or by the runIfNeeded call.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}
	
	/**
	 * Advances the session's decoder frame counter and calls runIfNeeded under the lock, so a
	 * worker that stopped on a negative decoderNextFrame gets a chance to start again.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Worker loop: each pass decides under the lock whether to take a packet, then decodes outside
	 * it. Each exit path (inactive, no decoder frame slot, empty queue) clears isRunning and calls
	 * runIfNeeded while still holding the lock.
	 */
	@Override
	public void run()
	{
		long decoderNextFrame = -1;
		int decode = 0;
		int packetCount = 0;
		
		while(true)
		{
			try
			{
				TranscoderAMFPacketHolder amfPacketHolder = null;
				// without a new packet the decoder is still called to drain pending output
				decode = 1;
				
				synchronized(lock)
				{
					if (!active)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					decoderNextFrame = sessionVideo.getDecoderNextFrame();
					if (decoderNextFrame<0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					boolean getNextFrame = false;
					
					// In double-rate mode a get-frame request at the head of the queue is taken
					// even while a packet is still in process.
					if (deinterlaceDoubleRate)
					{
						TranscoderAMFPacketHolder peekAMFPacketHolder = sessionVideo.peekPacket();
						if (peekAMFPacketHolder != null)
							getNextFrame = peekAMFPacketHolder.isDoubleRateGetFrame;
					}
					
					// Otherwise a new packet is popped only when none is in process; if one is,
					// amfPacketHolder stays null and decodePacket is called with null to keep
					// draining the decoder.
					if (getNextFrame || !sessionVideo.isPacketInProcess())
					{
						amfPacketHolder = sessionVideo.popPacket();
						if (amfPacketHolder == null)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
						
						AMFPacket amfPacket = amfPacketHolder.packet;
						decode = 1;
						
						if (amfPacket != null)
						{
							// Codec config packets skip both filters so they reach decodePacket
							// even while frames are being dropped.
							if (!FLVUtils.isVideoCodecConfig(amfPacket))
							{
								boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
								boolean lastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();
								
								// A get-frame request is never counted as a key frame, so it
								// cannot end a wait for a key frame.
								if (amfPacketHolder.isDoubleRateGetFrame)
									isKeyFrame = false;
								
								int decoderFilter = sessionVideo.getDecoderFilter();
								// Filter 255 drops every frame; filter 1 drops a non-key frame
								// unless the last decoded frame was key. Example with filter 1 and
								// frames K, P, P: K decodes, the first P decodes because
								// lastDecodeKeyFrame is true, decodePacket then sets it false, and
								// the second P is dropped.
								if ( decoderFilter == 255 || ( decoderFilter == 1 && !isKeyFrame && !lastDecodeKeyFrame) )
								{
									decode = 0;
								}
								
								// While the session waits for a key frame, earlier frames are
								// dropped and the first key frame clears the wait.
								if (decode==1 && sessionVideo.isWaitForKeyFrame())
								{
									if (isKeyFrame)
									{
										sessionVideo.setWaitForKeyFrame(false);
									}
									else
									{
										decode = 0;
									}
								}
							}
							
						}

					}

					if (decode==1)
					{
						packetCount++;
					}
				}
				
				// Decoding runs outside the lock so handlePacket callers are not held up by native
				// decode calls.
				if (decode == 1)
				{
					decodePacket(amfPacketHolder, decoderNextFrame);
				}
			}
			catch(Exception e)
			{
				// Any exception is logged and the loop carries on with the next pass.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 15 - 46) + getContextStr() + Base64.getChars(39 * 23, ""), e);
			}
		}
	}
	
	/**
	 * Looks for a frame rate first in the RTP video track info, then in the onMetaData that the
	 * metadata provider builds for the current stream timecode; returns 0.0 when neither has one.
	 * A track value that fails to parse is ignored and the metadata is tried next.
	 */
	private final double estimateFrameRate()
	{
		double frameRate = 0.0;
		
		IMediaStream stream = liveStreamTranscoder.getStream();
		if (stream != null)
		{
			if (frameRate <= 0.0)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						String frameRateStr = videoTrack.getTrackInfo(JSON.endsWith("", -23 - 40));
						if (frameRateStr != null)
						{
							try
							{
								frameRate = Double.parseDouble(frameRateStr);
							}
							catch(Exception e) {}
						}
					}
				}
			}
			if (frameRate <=0.0)
			{
				IMediaStreamMetaDataProvider metadataProvider = stream.getMetaDataProvider();
				if (metadataProvider != null)
				{
					// The larger of the audio and video timecodes is the position passed to
					// onStreamStart.
					long tc = Math.max(stream.getAudioTC(), stream.getVideoTC());
					List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
					metadataProvider.onStreamStart(metaDataList, tc);
					if (metaDataList.size()>0)
					{
						OnMetadataBasic metadataBasic = FLVUtils.getOnMetadataData(metaDataList.get(0));
						if (metadataBasic != null)
							frameRate = metadataBasic.framerate;
					}
				}
			}
		}
		
		return frameRate;
	}
	
	/**
	 * Handles one queue entry: a packet to send to the decoder, a double-rate get-frame request,
	 * or null to drain output for the packet already in process. Sending first updates setup and
	 * codec config state; decoding then loops on native decode calls until the flags end the
	 * packet or a frame comes out.
	 */
	private final void decodePacket(TranscoderAMFPacketHolder amfPacketHolder, long decoderNextFrame)
	{
		AMFPacket amfPacket = null; 
		boolean isDoubleRateGetFrame = false;
		
		if (amfPacketHolder != null)
		{
			amfPacket = amfPacketHolder.packet;
			isDoubleRateGetFrame = amfPacketHolder.isDoubleRateGetFrame;
		}
		
		try
		{
			long ret = 0;

			// Slot index example: decoderNextFrame 37 with 16 decoder frames gives slot 37 % 16 =
			// 5.
			long maxFrames = this.sessionVideo.getDecoderTotalFrames();
			
			if (!isDoubleRateGetFrame && amfPacket != null)
			{
				// Only FLV video tag packets (type 9) are handled; anything else is dropped
				// without a decode call.
				if (amfPacket.getType() != 9)
					return;

				boolean sendToDecoder = true;
				// With pass-through encoders the packet goes to each of them; if no encoder needs
				// decoded frames, the frame is counted as sent, all encoder frames are marked
				// done, and it is not decoded, though codec config handling below still runs.
				if (this.sessionVideo.getPassThroughCount() > 0)
				{
					List<TranscoderWorkerVideoEncoder> encoders = this.transcodingSession.getVideoEncoderWorkers();
					int enabledEncoderCount = 0;
					for (TranscoderWorkerVideoEncoder encoder : encoders)
					{
						if (encoder.isPassThrough())
							encoder.addPassThroughPacket(amfPacket);
						else
							enabledEncoderCount++;
					}
					if (enabledEncoderCount == 0)
					{
						this.sessionVideo.incDecoderSentFrames();
						this.sessionVideo.markEncoderAllFramesDone();
						sendToDecoder = false;
					}
				}

				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				// Feeds the key-frame filter in run; config packets leave the last value
				// unchanged.
				if (!isCodecConfig)
					this.sessionVideo.setLastDecodeKeyFrame(isKeyFrame);

				byte buf[] = amfPacket.getData();

				// the first 5 bytes are the FLV video tag header
				if (buf.length <= 5)
					return;

				// The decode timecode is the absolute timecode plus the composition offset, for
				// example 1000 + 66 = 1066; this value keys pendingFrames and is what the native
				// decoder hands back with each output frame.
				long timecode0 = amfPacket.getAbsTimecode();
				long timecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket);
				long frameType = FLVUtils.getFrameType(buf[0]);
				int videoCodecId = FLVUtils.getVideoCodec(buf[0]);
				long timecode = timecode0 + timecodeOffset;

				// Each supported codec parses its config after the 5 header bytes into codec info
				// for the session and listeners. Unparsable config or an unknown codec leaves
				// codec info null and width, height and frame rate at 0.
				if (isCodecConfig)
				{
					MediaCodecInfoVideo videoCodecInfo = null;

					int frameWidth = 0;
					int frameHeight = 0;
					double frameRate = 0.0;

					switch (videoCodecId)
					{
					case 7:
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(buf, 5);
						if (h264CodecConfigInfo != null)
						{
							this.sessionVideo.setDecoderConfigInfo(h264CodecConfigInfo);

							videoCodecInfo = new MediaCodecInfoVideo();
							byte[] videoCodecConfig = new byte[buf.length - 5];
							System.arraycopy(buf, 5, videoCodecConfig, 0, videoCodecConfig.length);

							videoCodecInfo.setCodecId(videoCodecId);
							videoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
							videoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
							videoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
							videoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
							videoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							videoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							videoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
							videoCodecInfo.setCodecConfig(videoCodecConfig);
							
							// Remembered so later frames can be searched for in-band config and
							// SEI units with the right length prefix.
							this.avcNalUnitLen = h264CodecConfigInfo.getNALUnitLen();

							frameWidth = h264CodecConfigInfo.displayWidth;
							frameHeight = h264CodecConfigInfo.displayHeight;
							frameRate = h264CodecConfigInfo.frameRate;

							this.sessionVideo.setCodecInfo(videoCodecInfo);
							this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
						}
						break;
					case 11:
						MPEG2CodecConfigInfo mpeg2CodecConfigInfo = MPEG2Utils.decodeConfigBytes(buf, 5, (buf.length - 5));
						if (mpeg2CodecConfigInfo != null)
						{
							this.sessionVideo.setDecoderConfigInfo(mpeg2CodecConfigInfo);

							videoCodecInfo = new MediaCodecInfoVideo();
							byte[] videoCodecConfig = new byte[buf.length - 5];
							System.arraycopy(buf, 5, videoCodecConfig, 0, videoCodecConfig.length);

							videoCodecInfo.setCodecId(videoCodecId);
							videoCodecInfo.setVideoLevel(mpeg2CodecConfigInfo.level);
							videoCodecInfo.setVideoProfile(mpeg2CodecConfigInfo.profile);
							videoCodecInfo.setVideoWidth(mpeg2CodecConfigInfo.frameWidth);
							videoCodecInfo.setVideoHeight(mpeg2CodecConfigInfo.frameHeight);
							videoCodecInfo.setDisplayWidth(mpeg2CodecConfigInfo.displayWidth);
							videoCodecInfo.setDisplayHeight(mpeg2CodecConfigInfo.displayHeight);
							videoCodecInfo.setFrameRate(mpeg2CodecConfigInfo.frameRate);
							videoCodecInfo.setCodecConfig(videoCodecConfig);

							frameWidth = mpeg2CodecConfigInfo.displayWidth;
							frameHeight = mpeg2CodecConfigInfo.displayHeight;
							frameRate = mpeg2CodecConfigInfo.frameRate;

							this.sessionVideo.setCodecInfo(videoCodecInfo);
							this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
						}
						break;
					case 10:
						MPEG4CodecConfigInfo mpeg4CodecConfigInfo = MPEG4Utils.decodeConfigBytes(buf, 5, (buf.length - 5));
						if (mpeg4CodecConfigInfo != null)
						{
							this.sessionVideo.setDecoderConfigInfo(mpeg4CodecConfigInfo);

							videoCodecInfo = new MediaCodecInfoVideo();
							byte[] videoCodecConfig = new byte[buf.length - 5];
							System.arraycopy(buf, 5, videoCodecConfig, 0, videoCodecConfig.length);

							videoCodecInfo.setCodecId(videoCodecId);
							videoCodecInfo.setVideoLevel(mpeg4CodecConfigInfo.level);
							videoCodecInfo.setVideoProfile(mpeg4CodecConfigInfo.profile);
							videoCodecInfo.setVideoWidth(mpeg4CodecConfigInfo.frameWidth);
							videoCodecInfo.setVideoHeight(mpeg4CodecConfigInfo.frameHeight);
							videoCodecInfo.setDisplayWidth(mpeg4CodecConfigInfo.displayWidth);
							videoCodecInfo.setDisplayHeight(mpeg4CodecConfigInfo.displayHeight);
							videoCodecInfo.setFrameRate(mpeg4CodecConfigInfo.frameRate);
							videoCodecInfo.setCodecConfig(videoCodecConfig);

							frameWidth = mpeg4CodecConfigInfo.displayWidth;
							frameHeight = mpeg4CodecConfigInfo.displayHeight;
							frameRate = mpeg4CodecConfigInfo.frameRate;

							this.sessionVideo.setCodecInfo(videoCodecInfo);
							this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
						}
						break;
					case 12:
						H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(buf, 5, (buf.length - 5));
						if (h265CodecConfigInfo != null)
						{
							this.sessionVideo.setDecoderConfigInfo(h265CodecConfigInfo);

							videoCodecInfo = new MediaCodecInfoVideo();
							byte[] videoCodecConfig = new byte[buf.length - 5];
							System.arraycopy(buf, 5, videoCodecConfig, 0, videoCodecConfig.length);

							videoCodecInfo.setCodecId(videoCodecId);
							videoCodecInfo.setVideoLevel(h265CodecConfigInfo.getLevel());
							videoCodecInfo.setVideoProfile(h265CodecConfigInfo.getProfile());
							videoCodecInfo.setVideoWidth(h265CodecConfigInfo.getFrameWidth());
							videoCodecInfo.setVideoHeight(h265CodecConfigInfo.getFrameHeight());
							videoCodecInfo.setDisplayWidth(h265CodecConfigInfo.getDisplayWidth());
							videoCodecInfo.setDisplayHeight(h265CodecConfigInfo.getDisplayHeight());
							videoCodecInfo.setFrameRate(h265CodecConfigInfo.getFrameRate());
							videoCodecInfo.setCodecConfig(videoCodecConfig);
							
							this.hevcNalUnitLen = h265CodecConfigInfo.getNALUnitLen();

							frameWidth = h265CodecConfigInfo.getDisplayWidth();
							frameHeight = h265CodecConfigInfo.getDisplayHeight();
							frameRate = h265CodecConfigInfo.getFrameRate();

							this.sessionVideo.setCodecInfo(videoCodecInfo);
							this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
						}
						break;
					default:
						break;
					}

					if (logCodecInfo)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars(3 * 55, "") + getContextStr() + Base64.getChars(-22 - -14, "") + (videoCodecInfo == null ? "" : videoCodecInfo.toString()));
						logCodecInfo = false;
					}

					// Frame rate fallback: parsed config, then estimateFrameRate, then the
					// transcoder's source frame rate setting with a one-time warning.
					if (frameRate <= 0.0)
					{
						double estminatedFrameRate = estimateFrameRate();
						if (estminatedFrameRate > 0.0)
							frameRate = estminatedFrameRate;
					}
					if (frameRate <= 0.0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						if (warnMissingFrameRate)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(2035, "") + getContextStr() + Base64.getChars(937 / 189, "") + frameRate);
							warnMissingFrameRate = false;
						}
					}
					
					double streamMaxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A rate above a positive maximum is replaced by the configured source rate;
					// for example a parsed 120 with maximum 60 becomes getSourceStreamFrameRate().
					if (streamMaxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						if (warnMaxFrameRate)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 40 - -11) + getContextStr() + JSON.endsWith("", -45 - 45) + streamMaxFrameRate + Base64.getChars(23 * 47, "") + frameRate);
							warnMaxFrameRate = false;
						}
					}
					
					// Decoder and buffers are set up once and only when encoders exist; encoder
					// buffers also need known dimensions, so a config without size leaves them
					// unallocated.
					if (sessionVideo.getEncoderCount() > 0)
					{
						if (needsDecoderSetup)
						{
							configureDecoder(videoCodecId, true);
							createDecoderBuffers();
							
							if (frameWidth > 0 && frameHeight > 0)
								allocateEncoderBuffers(frameWidth, frameHeight);
							
							needsDecoderSetup = false;
						}
					}

					if (needsEncoderSetup)
					{
						List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
						
						// Double-rate deinterlace emits two frames per input frame, so 29.97
						// becomes 59.94 for the encoders.
						encoderFrameRate = frameRate * (deinterlaceDoubleRate ? 2.0 : 1.0);
						
						for(TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
						{
							videoEncoderWorker.setSourceVideoParams(frameWidth, frameHeight, encoderFrameRate);
							videoEncoderWorker.setupEncoder();
						}
						needsEncoderSetup = false;
					}
				}
				
				// Config goes to the decoder from a config packet, or, while still needed, from
				// config found inside a regular frame; nothing is sent without encoders.
				if ( (isCodecConfig || needsCodecConfig) && sessionVideo.getEncoderCount()>0)
				{
					byte codecBytes[] = null;
					if (isCodecConfig)
					{
						codecBytes = buf;
					}
					else
					{
						byte codecInfoBytes[] = null;
						
						switch(videoCodecId)
						{
						case 7:
							RTPPacketCodecConfigInfo h264CodecConfigInfo = H264Utils.extractCodecConfigFromFrame(buf, 5, buf.length-5, this.avcNalUnitLen);
							// H.264 needs both SPS and PPS to rebuild a config record; H.265 below
							// also needs a VPS. Otherwise nothing is extracted and
							// needsCodecConfig stays set.
							if (h264CodecConfigInfo != null && h264CodecConfigInfo.sps != null && h264CodecConfigInfo.ppss != null)
							{
								codecInfoBytes = H264Utils.codecConfigInfoToAVCC(h264CodecConfigInfo);
							}
							break;
						case 11:
							byte[] buf2 = new byte[buf.length-5];
							System.arraycopy(buf, 5, buf2, 0, buf2.length);
							codecInfoBytes = MPEG2Utils.extractCodecBytes(buf2);
							break;
						case 10:
							buf2 = new byte[buf.length-5];
							System.arraycopy(buf, 5, buf2, 0, buf2.length);
							codecInfoBytes = MPEG4Utils.extractCodecBytes(buf2);
							break;
						case 12:
							RTPPacketCodecConfigInfo h265CodecConfigInfo = H265Utils.extractCodecConfigFromFrame(buf, 5, buf.length-5, this.hevcNalUnitLen);
							if (h265CodecConfigInfo != null && h265CodecConfigInfo.vps != null && h265CodecConfigInfo.sps != null && h265CodecConfigInfo.ppss != null)
							{
								codecInfoBytes = H265Utils.codecConfigInfoToHVCC(h265CodecConfigInfo);
							}
							break;
						default:
							break;
						}
						if (codecInfoBytes != null)
						{
							// The extracted record is placed after 5 unused bytes so it has the
							// same layout as a config packet and the same offset 5 applies below.
							codecBytes = new byte[5+codecInfoBytes.length];
							System.arraycopy(codecInfoBytes, 0, codecBytes, 5, codecInfoBytes.length);
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 124 - 36)+getContextStr()+Base64.getChars(9 * 45, ""));
						}
					}
					
					if (codecBytes != null && codecBytes.length > 5)
					{
						// After a rejected config the decoder is rebuilt before the retry.
						if (codecConfigFailed)
							configureDecoder(videoCodecId, false);
						
						ret = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, codecBytes, 5L, codecBytes.length-5);
						doNativeLogging();
						if (ret != 0)
						{
							// The hex dump is capped at 256 payload bytes; a 40-byte payload logs
							// all 40.
							int maxLen = 256;
							maxLen = Math.min(maxLen, codecBytes.length-5);
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(123 + 28, "")+getContextStr()+JSON.endsWith("", 22 - -1)+ret+""+maxLen+""+(codecBytes.length-5)+JSON.endsWith("", 1063 / 251)+BufferUtils.encodeHexString(codecBytes, 5, maxLen));
							codecConfigFailed = true;
						}
						else
						{
							codecConfigFailed = false;

							if (codecBytes != null && codecBytes.length > 5)
							{
								// Kept for replay after a restart; clearing needsCodecConfig lets
								// frames reach the decoder from now on.
								this.codecConfigBytes = new byte[codecBytes.length];
								System.arraycopy(codecBytes, 0, this.codecConfigBytes, 0, this.codecConfigBytes.length);
							}

							needsCodecConfig = false;
						}
						
					}
				}
				
				// Config packets, pass-through-only frames and frames before setup and config
				// finish stop here without decoding.
				if (!sendToDecoder || isCodecConfig || needsDecoderSetup || needsEncoderSetup || needsCodecConfig)
					return;

				boolean isAllowRestart = false;
				// Restarts happen only at a key frame, either when pendingFrames has reached the
				// cap or when the session asks for a decoder reset; getAndClearResetDecoder clears
				// that request, and it is only read when the cap check fails.
				if (isKeyFrame)
				{
					if (pendingFrameMax > 0 && pendingFrames.size()>=pendingFrameMax)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(11 * 57, "") + getContextStr() + JSON.endsWith("", -8 - 62) + pendingFrames.size() + Base64.getChars(45 * 25, "") + pendingFrameMax + Base64.getChars(362 / 72, ""));
						isAllowRestart = true;
					}
					else if (liveStreamTranscoder.getTranscodingSession().getAndClearResetDecoder())
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 37 * 41) + getContextStr() + JSON.endsWith("", 1368 / 206));
						isAllowRestart = true;
					}
				}
				if (isAllowRestart)
				{
					// Pending entries from before the restart are discarded and the saved config
					// is replayed into the rebuilt decoder.
					pendingFrames.clear();
					configureDecoder(videoCodecId, false);
					if (codecConfigBytes != null)
					{
						ret = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, codecConfigBytes, 5L, codecConfigBytes.length-5);
						doNativeLogging();
						if (ret != 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -14 - 34)+getContextStr()+Base64.getChars(25 * 63, "")+ret);
					}
				}

				sessionVideo.notifyOnBeforeDecodeFrame(sourceVideo, frameCount);
				
				TranscoderDecodedFrame sentFrame = new TranscoderDecodedFrame();
				sentFrame.timecode = timecode; 
				sentFrame.frameType = frameType;

				TranscoderVideoFrameInfo frameInfo = null;
				// SEI units are collected only for codec ids 7 and 12 and only when the transcoder
				// extracts SEI data; frameInfo is created on first need and shared with the
				// packet's extra data.
				if (videoCodecId == 7 || videoCodecId == 12)
				{
					if (liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
					{
						
						List<byte[]> seiNalUnits = new ArrayList<byte[]>();
						
						switch(videoCodecId)
						{
						case 7:
							if (buf.length > 5)
								H264Utils.getSEINALUnits(buf, 5, buf.length - 5, seiNalUnits, avcNalUnitLen);
							break;
						case 12:
							if (buf.length > 5)
								H265Utils.getSEINALUnits(buf, 5, buf.length - 5, seiNalUnits, hevcNalUnitLen);
							break;
						default:
							break;
						}
						
						if (seiNalUnits.size()>0)
						{
							if (frameInfo == null)
								frameInfo = new TranscoderVideoFrameInfo(sentFrame);
							frameInfo.setSEINALUnits(seiNalUnits);
						}
					}
				}

				if (amfPacket.isExtraData())
				{
					Map<String, Object> extraData = amfPacket.extraDataClone();
					if (extraData != null)
					{
						if (frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(sentFrame);
						frameInfo.setExtraData(extraData);
					}
				}
				
				if (frameInfo != null)
				{
					// Stored by the same timecode as pendingFrames so the per-frame data can be
					// found again for the decoded frame.
					sourceVideo.putFrameInfo(timecode, frameInfo);
					sourceVideo.trimFrameInfo();
				}
				pendingFrames.put(new Long(timecode), sentFrame);
				
				if (logFirstFrame)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 127 / 31)+getContextStr()+JSON.endsWith("", 49 * 41)+buf.length+JSON.endsWith("", -12 - -59)+timecode+JSON.endsWith("", 33 - 51)+frameType);
					logFirstFrame = false;
				}

				// After the frame is added the packet is marked in process, so run will not pop
				// another packet until the decode loop ends it.
				nativeSession.videoDecoderAddFrame(nativeObj, buf, 5L, buf.length - 5, timecode, frameType);
				doNativeLogging();
				sessionVideo.setPacketInProcess(true);

				sessionVideo.notifyOnAfterDecodeFrame(sourceVideo, frameCount);
				frameCount++;
				
				lastPacketHolder = amfPacketHolder;
			}

			TranscoderLongByReference flags = new TranscoderLongByReference();
			TranscoderLongByReference timecode = new TranscoderLongByReference();

			// Get-frame request: fetches one more output frame into the current slot without new
			// input, marks it frame type 2, counts it as sent and forwards it to the scaler
			// without a pendingFrames lookup.
			if (isDoubleRateGetFrame)
			{
				flags.value = 0;
				timecode.value = -1;
				
				ret = nativeSession.videoDecoderGetFrame(nativeObj, decoderNextFrame % maxFrames /* frame index */, timecode);
				doNativeLogging();
				decodeCallCount++;
				
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.frameType = 2L;
				decodedFrame.timecode = timecode.value;
				synchronized(lock)
				{
					if (decodedFrame != null)
					{
						sessionVideo.incDecoderSentFrames();
						if (videoScaler != null)
						{
							decodedFrame.decoderNextFrame = decoderNextFrame;
							videoScaler.addDecodedFrame(decodedFrame);
						}
					}
				}
			}
			else
			{
				// Calls the decoder up to 100 times for one packet; leaving on inactivity, a
				// native error or the cap clears the in-process mark so run can move on.
				int loopCount = 0;
				boolean clearPacketInProcess = false;
				
				do
				{
					if (!isActive())
					{
						sessionVideo.setPacketInProcess(false);
						return;
					}
					loopCount++;
					if (loopCount > 100)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(-8 + 98, "") + getContextStr() + Base64.getChars(95 - 73, ""));
						sessionVideo.setPacketInProcess(false);
						return;
					}
					flags.value = 0;
					timecode.value = -1;
					ret = nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame % maxFrames /* frame index */, flags, timecode);
					doNativeLogging();
					decodeCallCount++;
					if (ret != 0)
					{
						sessionVideo.setPacketInProcess(false);
						return;
					}
					
					TranscoderDecodedFrame decodedFrame = null;
					
					// Flag bit 1 or bit 0x40 ends the packet: it is no longer in process and the
					// loop stops after this pass.
					if ( (flags.value & 1) == 1 || (flags.value & 0x40) == 0x40)
					{
						sessionVideo.setPacketInProcess(false);
						clearPacketInProcess = true;
					}
					// Bits 2 and 4 together mean a frame came out. Example: pending 100, 133, 166
					// and the decoder returns 133; 100 is dropped, 133 is removed and forwarded,
					// 166 stays. An unknown timecode forwards nothing.
					if ( (flags.value & 2) == 2 && (flags.value & 4) == 4)
					{
						if (timecode.value != -1)
						{
							Long sentTimecode = new Long(timecode.value);
							// frames queued before the decoded one will not come back, drop them
							SortedMap<Long, TranscoderDecodedFrame> head = pendingFrames.headMap(sentTimecode);
							head.size();
							if (!head.isEmpty())
								head.clear();
							decodedFrame = pendingFrames.remove(sentTimecode);
						}
						boolean isKeyFrame = ((flags.value & 8) == 8);
						synchronized(lock)
						{
							if (decodedFrame != null)
							{
								sessionVideo.incDecoderSentFrames();
								if (videoScaler != null)
								{
									decodedFrame.decoderNextFrame = decoderNextFrame;
									videoScaler.addDecodedFrame(decodedFrame);
								}
							}
						}
						
						if (decodedFrame != null)
						{
							// In double-rate mode a copy of the last sent packet, marked as a
							// get-frame request, goes to the front of the queue so run takes it
							// next and the second output frame follows immediately.
							if (lastPacketHolder != null && deinterlaceDoubleRate)
							{
								TranscoderAMFPacketHolder newPacketHolder = new TranscoderAMFPacketHolder(lastPacketHolder.packet);
								newPacketHolder.isDoubleRateGetFrame = true;
								sessionVideo.addPacket(newPacketHolder, 0);
							}
						}
						
						// One output frame ends this call even if the packet is still in process;
						// run then calls back with null to keep draining.
						clearPacketInProcess = true;
					}
				}
				while(!clearPacketInProcess);
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and the call returns; run keeps looping.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 151 / 31) + getContextStr() + JSON.endsWith("", 88), e);
		}
	}
}
