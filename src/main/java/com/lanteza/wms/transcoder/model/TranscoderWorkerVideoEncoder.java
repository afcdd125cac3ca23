/*
 * Runs one video output rendition of a live transcode. It sets up a native encoder for its
 * destination, queues either decoded frames or untouched source packets, and a worker loop encodes
 * or forwards them. The loop drains the queue under the shared session-video lock and decides for
 * each frame whether to skip it. It then calls the native encoder and wraps each encoded packet in
 * an FLV-style video tag header. Output goes to the session packet sorter when one exists, or
 * straight to the destination publisher otherwise. init fills the settings that setupEncoder uses,
 * and setupEncoder fills the encoder handle and frame-size index that every encode call passes to
 * the native session.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name taken from the destination in init. It keys the per-destination session
	 * objects, the sorter sender and the log context.
	 */
	private String destinationName = null;
	private TranscoderStreamDestinationVideo destinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null; 
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;	
	/**
	 * Slot of this rendition in the shared encoder frame-size table. It stays -1 until
	 * setupEncoder resolves it, and is passed to every native buffer and encode call.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle. It stays -1 until videoEncoderAdd succeeds, so if setup stops before
	 * that point, later native calls receive -1.
	 */
	private long encoderHandle = -1;
	/**
	 * Passed to videoEncoderSetDefaults together with profileId; nothing in the shown code changes
	 * it from 0.
	 */
	private long encoderDefaults = 0;
	private long profileId = 0;
	/**
	 * FIFO of pending work. Each holder carries either a decoded frame or a passthrough packet. It
	 * is read and written only while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> encodeFrameQueue = new LinkedList<>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Configured skip count N. After each encoded frame, N frames are dropped, so the output rate
	 * is the input rate divided by N+1.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode videoEncode = null;
	private long lastTimecode = -1;
	private boolean keyFrameFollowSource = true;
	/**
	 * Default 60, overwritten in init. It is used only when key frames do not follow the source.
	 */
	private int keyFrameInterval = 60;
	private ITranscoderWorkerSorterSender sortSender = null;
	/**
	 * Byte length of the NAL length prefix in encoded H.264/H.265 output, used when parsing and
	 * injecting SEI messages. It starts at 4 and is replaced from each decoded codec
	 * configuration.
	 */
	private int nalUnitLen = 4;
	private TranscoderStreamSourceVideo sourceVideo = null;
	/**
	 * Cleared after the first caption-skip warning, so that warning appears once per worker.
	 */
	private boolean cea608WarningPending = true;
	/**
	 * These two flags hold whether the last add-frame and get-frames native calls succeeded. A
	 * warning is logged only on a change from success to failure, not on every failing frame.
	 */
	private boolean encodeFrameOk = true;
	private boolean encodedFrameOk = true;
	
	/**
	 * Copies the destination settings into fields and looks up the per-destination session
	 * objects. For a rendition that really encodes, it also registers a frame size with the
	 * session video; setupEncoder later looks that frame size up to get its index.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo destinationVideo)
	{
		// Assigned before super.init, so the context string (transcoder context followed by
		// destination name) is already in place while the base init runs.
		super.contextStr = liveStreamTranscoder.getContextStr()+""+destinationVideo.getDestination().getName();
		super.init(liveStreamTranscoder);

		destinationName = destinationVideo.getDestination().getName();

		TranscoderStreamSource sourceStream = liveStreamTranscoder.getTranscodingStream().getSource();

		sessionVideo = this.transcodingSession.getSessionVideo();
		sourceVideo = sourceStream.getVideo();
		sessionDestination = this.transcodingSession.getSessionDestination(destinationName);
		sortSender = this.transcodingSession.getSortAdderWorker(destinationName);
		
		// Uses the session video's lock rather than a private one. The queue, the skip counters
		// and the decoder parameters are therefore guarded by the same lock the session's other
		// workers hold.
		lock = sessionVideo.getLock();
		
		passThrough = destinationVideo.isPassThrough();
		disabled = destinationVideo.isDisable();
		// Passthrough and disabled renditions never encode, so no frame size is registered and
		// frameSize stays null for them.
		if (!passThrough && !disabled)
		{
			// The rounding value for the frame size is derived from the destination codec and
			// passed as the last constructor argument.
			int fsSize = TranscoderStreamUtils.codecIdToFrameSizeRound(destinationVideo.getCodec());
			frameSize = new TranscoderVideoFrameSize(destinationVideo.getFrameSizeWidth(),
					   destinationVideo.getFrameSizeHeight(),
					   destinationVideo.getFrameSizeFitMode(),
					   destinationVideo.getCrop(),
					   destinationVideo.getSrcRect(),
					   destinationVideo.getFourcc(),
					   destinationVideo.getScaleMode(),
					   fsSize);
	
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.destinationVideo = destinationVideo;
		videoScalerWorker = this.transcodingSession.getVideoScalerWorker();
		
		profileId = TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile());
		
		codecId = destinationVideo.getCodec();
		skipFrameCount = destinationVideo.getSkipFrameCount();
		
		// Per-destination encode state held by the session. It supplies the extra skip count, the
		// keyframes-only mode, the skipped-frame counter, the codec info and the setup flag used
		// below.
		videoEncode = sessionVideo.getEncode(destinationName);
		keyFrameFollowSource = destinationVideo.isKeyFrameIntervalFollowSource();
		keyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}


	/**
	 * Records the decoder output size and rate in the session video under lock. setupEncoder and
	 * sendVP8CodecConfig read the frame rate from there, so the rate must be stored before they
	 * run for the encoder rate to be right.
	 */
	public void setSourceVideoParams(int width,int height,double frameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}
		
	
	/**
	 * Creates and configures the native encoder in a fixed order: crop or source rect, add
	 * encoder, defaults, frame rate, bitrate, frame size, key-frame follow, GPU id, optional
	 * parameters, apply, optional parameter logging, initialize. A step with nonzero status logs a
	 * warning and breaks out of the labelled block, so none of the later steps run.
	 */
	public void setupEncoder()
	{
		long status = 0;
		
		// leaving the try block early still marks the encode as set up below
		encoderSetup:
		try
		{
			// Passthrough and disabled renditions skip all native work but still reach
			// setSetup(true) after the block.
			if (destinationVideo.isPassThrough() || destinationVideo.isDisable())
				break encoderSetup;
			
			// A null holder means the frame size registered in init was not found. The method then
			// warns and stops before touching the native encoder.
			TranscoderVideoFrameSizeHolder destFrameSize = sessionVideo.getEncoderFrameSize(frameSize);
			if (destFrameSize == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 30 - 22)+getContextStr()+JSON.endsWith("", 669 / 114)+frameSize.toString());
				break encoderSetup;
			}
			
			frameSizeIndex = destFrameSize.getFrameIndex();
			destinationVideo.setFrameSizeIndex(frameSizeIndex);
			
			int[] crop = destinationVideo.getCrop();
			int[] srcRect = destinationVideo.getSrcRect();
			// The encoder rate matches what the run loop actually keeps. For example, 30 fps with
			// skipFrameCount 2 gives 30 / 3 = 10 fps.
			double encoderFrameRate = sessionVideo.getDecoderFrameRate(); 
			if (skipFrameCount > 0)
				encoderFrameRate = encoderFrameRate / (skipFrameCount + 1);
			
			// A crop wins over a source rect; srcRect is applied only when crop is null. Either
			// array is copied into four longs, so it must hold at least four entries.
			if (crop!=null)
			{
				long[] longRect = new long[4];
				for(int i=0; i<4; i++)
					longRect[i] = (long)crop[i];
			
				nativeSession.videoEncoderBufferSetCrop(nativeObj,frameSizeIndex,longRect);
			}
			else if (srcRect!=null)
			{
				long[] longRect = new long[4];
				for(int i=0; i<4; i++)
					longRect[i] = (long)srcRect[i];
			
				nativeSession.videoEncoderBufferSetSourceRect(nativeObj,frameSizeIndex,longRect);
			}
			
			
			// The native call writes the new handle into this holder; encoderHandle is only
			// updated after a zero status.
			TranscoderLongByReference handle = new TranscoderLongByReference();
			status = nativeSession.videoEncoderAdd(nativeObj, destinationVideo.getCodec(), destinationVideo.getImplementation(), handle);
			if (status!=0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(-37 - -51, "")+getContextStr()+JSON.endsWith("", 593 / 190)+FLVUtils.videoCodecToString(destinationVideo.getCodec()));
				break encoderSetup;
			}
			encoderHandle = handle.value;

			// Maps the handle, behind a fixed key prefix, to the destination name, so native log
			// output for this encoder can be tied to the rendition.
			transcodingSession.addLogContextMap(Base64.getChars(57 - 22, "") + encoderHandle,destinationName);			
			doNativeLogging();

			status = nativeSession.videoEncoderSetDefaults(nativeObj,encoderHandle, profileId, encoderDefaults);
			doNativeLogging();
			if (status!=0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 35 * 5)+getContextStr()+JSON.endsWith("", 7 * 21)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.endsWith("", 45 * 13)+status);
				break encoderSetup;
			}

			status = nativeSession.videoEncoderSetFrameRate(nativeObj,encoderHandle, encoderFrameRate);
			doNativeLogging();
			if (status!=0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 21 * 19)+getContextStr()+JSON.endsWith("", 17 + 115)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.getChars(536 / 77, "")+status);
				break encoderSetup;
			}

			status = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, destinationVideo.getBitrate());
			doNativeLogging();
			if (status!=0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(3 * 61, "")+getContextStr()+JSON.endsWith("", 29 * 5)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.endsWith("", 3 * 23)+status);
				break encoderSetup;
			}
			status = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle,destFrameSize.getActualWidth(),destFrameSize.getActualHeight());
			doNativeLogging();
			if (status!=0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 111 - 20)+getContextStr()+JSON.endsWith("", 868 / 216)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.getChars(102 + 91, "")+status);
				break encoderSetup;
			}
			

			// The boolean follow-source setting crosses the native boundary as 1 or 0.
			status = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, destinationVideo.isKeyFrameIntervalFollowSource()?1:0);
			doNativeLogging();
			if (status!=0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(60 - 34, "")+getContextStr()+JSON.endsWith("", 964 / 204)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.endsWith("", 83 + 23)+status);
				break encoderSetup;
			}
			
			status = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, destinationVideo.getGPUID());
			doNativeLogging();
			if (status!=0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(1326 / 237, "")+getContextStr()+JSON.endsWith("", 47 - -31)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.endsWith("", 108 + 52)+status);
				break encoderSetup;
			}


			// Custom parameters are resolved for this codec and implementation before they are
			// sent. A failure here only warns and setup continues, unlike the steps before and
			// after it.
			Map encodingParams = destinationVideo.getEncodingParameters();
			if (encodingParams!=null && encodingParams.size()>0)
			{
				List paramList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParams, destinationVideo.getCodec(), destinationVideo.getImplementation());
				if (paramList != null && paramList.size() > 0)
				{
					TranscoderNativeParameterValue[] p = (TranscoderNativeParameterValue[])paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
					
					status = nativeSession.videoEncoderSetParameterValues(nativeObj,encoderHandle, p);
					doNativeLogging();
					if (status!=0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(51 + 79, "")+getContextStr()+JSON.endsWith("", 38 - 14)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.endsWith("", 14 - 31)+status);
					}
				}
			}

			
			// Applies everything set so far in one call. This happens after all setters and before
			// the optional read-back and initialize.
			status = nativeSession.videoEncoderApplyParameters(nativeObj,encoderHandle);
			doNativeLogging();
			if (status!=0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("",-61)+getContextStr()+Base64.getChars(94,"")+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.endsWith("",-36)+status);
				break encoderSetup;
			}
			
			// When parameter logging is on, the current values of every parameter for this codec
			// and implementation are read back from the encoder. If the read succeeds they are
			// logged, two lines per parameter.
			if (destinationVideo.isLogEncodingParameters())
			{
				List paramList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(destinationVideo.getCodec(), destinationVideo.getImplementation(), true);
				
				if (paramList != null && paramList.size() > 0)
				{
					TranscoderNativeParameterValue[] p = (TranscoderNativeParameterValue[])paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
					status = nativeSession.videoEncoderGetParameterValues(nativeObj,encoderHandle, p);
					doNativeLogging();
					if (status!=0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(50 - 47, "")+getContextStr()+JSON.endsWith("", 45 * 13)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.getChars(202 / 38, "")+status);
					}
					else
					{
						// A TreeMap keyed by settingIndex makes the log order follow the setting
						// index, not the list order. If two entries share an index, the later one
						// replaces the earlier one.
						TreeMap paramMap = new TreeMap();
						for(int i=0; i<p.length; i++)
						{
							TranscoderNativeParameterHolder pObj = (TranscoderNativeParameterHolder)p[i];
							paramMap.put(new Integer(pObj.settingIndex), pObj);
						}
						
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.getChars(9 * 57, "")+getContextStr()+JSON.endsWith("", 1208 / 196));
						Iterator pKeys = paramMap.keySet().iterator();
						while(pKeys.hasNext())
						{
							TranscoderNativeParameterHolder pObj = (TranscoderNativeParameterHolder)paramMap.get((Integer)pKeys.next());
							logger.info(Base64.getChars(45 * 21, "")+pObj.dataTypeToString()+JSON.endsWith("", 27 + 75)+pObj.getDescription());
							logger.info(pObj.getGroupName()+""+pObj.getVariableName()+JSON.endsWith("", 1003 / 176)+pObj.valueToString());
						}
					}
				}
			}
			
			// Initialize is the last native step. Only after it succeeds are the encoder size and
			// rate published to the encode state.
			status = nativeSession.videoEncoderInitialize(nativeObj,encoderHandle);
			doNativeLogging();
			if (status!=0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(157 / 44, "")+getContextStr()+JSON.endsWith("", 102 + 40)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.endsWith("", 9 - -36)+status);
				break encoderSetup;
			}

			// Locks are taken in the order session-video lock, then encode lock. Any other code
			// that takes both must use the same order to avoid deadlock.
			synchronized(lock)
			{
				TranscoderSessionVideoEncode encode = sessionVideo.getEncode(destinationName);
				if (encode != null)
				{
					synchronized(encode.getLock())
					{
						encode.setEncoderWidth((int)destFrameSize.getActualWidth());
						encode.setEncoderHeight((int)destFrameSize.getActualHeight());
						encode.setEncoderFrameRate(encoderFrameRate);
					}
				}
			}

		}
		catch(Exception ex)
		{
			// An unexpected exception is logged with the last native status. Control then falls
			// through to the setup flag like every other exit.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(59 - -57, "")+getContextStr()+Base64.getChars(47 + 39, "")+status);
		}
		
		
		// Runs after success, after any failed step, after an exception and for passthrough or
		// disabled renditions. The session sees this encode as set up whether or not a native
		// encoder exists.
		videoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(videoEncode);
	}
	
	/**
	 * Builds one summary line: destination and bitrate, then, when codec info exists, codec,
	 * profile, level, coded and display sizes, and frame rate. For codec ids 7 and 12, profile and
	 * level go through the H264Utils string helpers; other codecs print the raw numbers. The line
	 * is logged only while getAndSetLogStop returns false.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoVideo videi = videoEncode.getCodecInfo();
		StringBuffer inf = new StringBuffer();
		inf.append(Base64.getChars(41 + 13, "") + this.destinationName + Base64.getChars(37 - 9, ""));
		inf.append(Base64.getChars(41 + 103, "") + this.destinationVideo.getBitrate() + Base64.getChars(30 + 62, ""));
		if (videi!=null)
		{
			inf.append(Base64.getChars(1602 / 237, "") + FLVUtils.videoCodecToString(videi.getCodecId()) + JSON.endsWith("", 39 - 29));

			inf.append(JSON.endsWith("", 193 / 57));
			if (videi.getCodecId()==7 || videi.getCodecId()==12)
				inf.append(H264Utils.profileIDCToString(videi.getVideoProfile()));
			else
				inf.append(videi.getVideoProfile());
			inf.append(Base64.getChars(-45 - 63, ""));

			inf.append(JSON.endsWith("", 790 / 210));
			if (videi.getCodecId()==7 || videi.getCodecId()==12)
				inf.append(H264Utils.levelIDCToString(videi.getVideoLevel()));
			else
				inf.append(videi.getVideoLevel());
			inf.append(Base64.getChars(37 * 55, ""));

			inf.append(JSON.endsWith("", 183 / 50)+videi.getVideoWidth()+""+videi.getVideoHeight()+JSON.endsWith("", 401 / 87));
			inf.append(JSON.endsWith("", 544 / 89)+videi.getDisplayWidth()+""+videi.getDisplayHeight()+Base64.getChars(16 + 106, ""));
			inf.append(Base64.getChars(35 * 41, "") + videi.getFrameRate());
		}
		
		if (!this.destinationVideo.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+inf.toString()+"", null, Base64.getChars(96 - 37, ""), "", 200, liveStreamTranscoder.getStreamName());
	}

	
	/**
	 * Wraps a source packet for forwarding unchanged. Because it shares one queue with decoded
	 * frames, passthrough packets and encoded output keep their arrival order. runIfNeeded is
	 * called under the same lock that guards the queue.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			encodeFrameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a decoded frame reference for encoding; the pixel data stays in the native buffer
	 * ring.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized(lock)
		{
			encodeFrameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * Runs native preprocessing on this frame's buffer slot. The slot is the frame number modulo
	 * the session's total encoder frames; for example, frame 13 with 8 buffers uses slot 5. A
	 * nonzero status is logged and the method returns; exceptions are logged as errors.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		try
		{
			long status = nativeSession.videoEncoderPreprocessFrame(nativeObj,encoderHandle, encoderNextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames(), frameSizeIndex);
			
			doNativeLogging();
			if (status!=0)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", 265 / 40)+destinationName+Base64.getChars(63 * 31, "")+status);
				return;
			}
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 115 + 73)+getContextStr()+Base64.getChars(29 + 125, ""),ex);
		}
	}

	/**
	 * Work counts as waiting only while the worker is active and at least one item is queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return encodeFrameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String destinationName)
	{
		this.destinationName = destinationName;
	}

	/**
	 * Finds the source frame at an absolute timecode (the callers pass timecode plus composition
	 * offset). Its extra-data map goes through AMFPacket.extraDataClone rather than being passed
	 * on directly. The result is null when there is no frame info or no extra data, and callers
	 * pass that null along unchanged.
	 */
	private final Map<String, IAMFPacketExtraData> getFrameExtraData(long absTimecode)
	{
		Map<String, IAMFPacketExtraData> o = null;
		TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(absTimecode);
		if (frameInfo != null)
		{
			Map<String, IAMFPacketExtraData> oIn = frameInfo.getExtraData();
			if (oIn != null)
				o = AMFPacket.extraDataClone(oIn);
		}
		
		return o;
	}
	
	/**
	 * Sends one encoded H.264 packet, first copying CEA-608 captions from the source when enabled.
	 * It returns true once a non-empty packet has been processed, even if delivery threw and was
	 * logged by the inner catch, or no publisher was present. It returns false for a null or empty
	 * buffer, or for an exception outside the delivery block.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder encoderNextFrame,TranscoderPacket nextPacket)
	{
		boolean handled = false;
		try
		{
        	if (nextPacket.buffer != null && nextPacket.len > 0)
        	{
    			// The composition time offset, written below as a 24-bit big-endian value in
    			// header bytes 2 to 4.
    			long offset = nextPacket.timecodeOffset;

       			if (this.destinationVideo.isCopyCEA608CaptionsFromSourceStream())
    			{
       				// With frame skipping on, captions are not copied at all. The warning is
       				// logged once, on the first packet that meets this case.
       				if (skipFrameCount > 0)
       				{
       					if (cea608WarningPending)
       					{
       						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("",48)+getContextStr()+JSON.endsWith("",-2));
       						cea608WarningPending = false;
       					}
       				}
       				else
       				{
	    				// The source frame is matched by presentation time, so captions land on
	    				// the encoded frame with the same timestamp.
	    				TranscoderVideoFrameInfo fInfo = sourceVideo.getFrameInfo(nextPacket.timecode + nextPacket.timecodeOffset);
	    				if (fInfo!=null)
	    				{
	    					List<IPacketFragment> seiUnits = fInfo.getSEINALUnits();
	    					if (seiUnits!=null)
	    					{
	    						H264SEIMessage seiMsg = null;
	    						// Scans the source SEI units in order and takes the first type-4
	    						// message found. An SEI unit that yields no messages ends the scan
	    						// entirely, because this is a break, not a continue.
	    						for(IPacketFragment sei : seiUnits)
	    						{
	        						H264SEIMessages msgs = new H264SEIMessages();
	        						H264SEIMessages.extractSEIMessagesFromSEIUnit(msgs, 0, sei.getBuffer(),sei.getOffset(),sei.getLen());
	    							if (msgs.isEmpty())
	    								break;
	    							
	    							int msgCount = msgs.getMessageCount();
	    							for(int i=0; i<msgCount; i++)
	    							{
	    								H264SEIMessage msg = msgs.getMessage(i);
	    								// Payload type 4 is the H.264
	    								// user-data-registered-by-ITU-T-T.35 SEI message, the one
	    								// that carries CEA-608 caption data.
	    								if (msg.getPayloadType()==4)
	    								{
	    									seiMsg = msg;
	    									break;
	    								}
	    							}
	    							
	    							if (seiMsg!=null)
	    								break;
		    					}
		    					
		    					if (seiMsg!=null)
		    					{
		    						// Parses the SEI messages already in the encoded frame, using
		    						// nalUnitLen to walk its length-prefixed NAL units. A null
		    						// result becomes an empty set, so the caption message is still
		    						// added.
		    						H264SEIMessages msgs = H264SEIMessages.extractSEIMessages(nextPacket.buffer,0, (int)nextPacket.len,nalUnitLen);
		    						if (msgs == null)
		    						{
		    							msgs = new H264SEIMessages();
		    						}
		    						else
		    						{
			    						int msgCount = msgs.getMessageCount();
		    							// Only the first type-4 message in the encoder output is
		    							// removed, so one existing caption message is replaced by
		    							// the source's.
		    							for(int i=0; i<msgCount; i++)
		    							{
		    								H264SEIMessage msg = msgs.getMessage(i);
		    								if (msg.getPayloadType()==4)
		    								{
		    									msgs.removeMessage(i);
		    									break;
		    								}
		    							}
		    						}
		    						
		    						// The source message's unit id is set to -1 before it joins
		    						// the encoded frame's message set, and the set is marked
		    						// modified.
		    						seiMsg.setSEIUnitID(-1);
		    						msgs.addMessage(seiMsg);
		    						msgs.setModified(true);
		    						
		    						
			    					// The rebuilt frame replaces buffer and length, so the header
			    					// and delivery below use the enlarged size.
			    					byte[] addb = msgs.injectSEIMessages(nextPacket.buffer,0, (int)nextPacket.len, nalUnitLen).toByteArray(true);
		    						nextPacket.buffer = addb;
		    						nextPacket.len = addb.length;	    						
		    					}
	    					}
	    					
	    				}
       				}
    			}
        		
        		// Byte 0 holds the frame type in the high nibble and the codec id in the low
        		// nibble. For example, codec 7 with frame type 1 gives 7 + 16 = 23 (0x17); frame
        		// type 2 gives 0x27. Byte 1 set to 1 marks NAL unit data, as opposed to 0 for a
        		// configuration record.
        		byte[] packetHeader = new byte[5];
        		packetHeader[0] = (byte)(codecId + (nextPacket.frameType << 4));
    			packetHeader[1] = 1; //AVC NALU   		
    			// Example: an offset of 40 gives 0x00 0x00 0x28, and 70000 (0x011170) gives 0x01
    			// 0x11 0x70. A negative offset is written as the low 24 bits of its
    			// two's-complement form.
    			packetHeader[2] = (byte)((offset >> 16) & 0xFF);
    			packetHeader[3] = (byte)((offset >> 8) & 0xFF);
    			packetHeader[4] = (byte)((offset) & 0xFF);

        		try				
    			{
        			Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(nextPacket.timecode + nextPacket.timecodeOffset);
        			
        			// With a packet sorter, header and payload go in as two fragments of one
        			// holder. Without one, the packet goes straight to the publisher under the
        			// destination lock: startVideoData with the total length, then two incremental
        			// adds. A null publisher drops the packet silently.
        			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
    				if (packetSorter != null)
    				{
    					// 9 is the FLV tag type for video data.
    					TranscoderPacketSorterHolder packet = new TranscoderPacketSorterHolder(this.sortSender, 9,nextPacket.timecode, extraData);
    					packet.addFragment(packetHeader, 0, packetHeader.length);
    					packet.addFragment(nextPacket.buffer, 0, (int)nextPacket.len);

    					packetSorter.addVideoPacket(this.destinationName,packet);
    				}
    				else
    				{
        				synchronized(sessionDestination.getLock())
        				{
        					Publisher publisher = sessionDestination.getPublisher();
        					if (publisher!=null)
        					{
            					publisher.startVideoData((int)(packetHeader.length+nextPacket.len), nextPacket.timecode, extraData);
            					publisher.addVideoDataInc(packetHeader, 0, packetHeader.length);
            					publisher.addVideoDataInc(nextPacket.buffer, 0, (int)nextPacket.len);
        					}
        				}
    				}
    			}
    			catch(Exception ex)
    			{
    				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 5 * 43)+getContextStr()+Base64.getChars(53 + 36, ""),ex);
    			}
    			
    			// Set even when the inner catch fired. Callers therefore cannot tell a delivery
    			// exception from a successful send.
    			handled = true;
        	}

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(25 * 19, "")+getContextStr()+Base64.getChars(1461 / 249, ""),ex);
		}
		
		return handled;
	}

	/**
	 * Sends one encoded H.265 packet with the same 5-byte header and delivery as H.264, but
	 * without caption copying. For example, codec 12 with frame type 1 gives a first byte of 12 +
	 * 16 = 28.
	 */
	public boolean sendH265Frame(TranscoderEncodeFrameHolder encoderNextFrame,TranscoderPacket nextPacket)
	{
		boolean handled = false;
		try
		{
        	if (nextPacket.buffer != null && nextPacket.len > 0)
        	{
    			long offset = nextPacket.timecodeOffset;
    			
        		byte[] packetHeader = new byte[5];
        		packetHeader[0] = (byte)(codecId + (nextPacket.frameType << 4));
    			packetHeader[1] = 1; //NALU   		
    			packetHeader[2] = (byte)((offset >> 16) & 0xFF);
    			packetHeader[3] = (byte)((offset >> 8) & 0xFF);
    			packetHeader[4] = (byte)((offset) & 0xFF);

        		try				
    			{
        			Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(nextPacket.timecode + nextPacket.timecodeOffset);
        			
        			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
    				if (packetSorter != null)
    				{
    					TranscoderPacketSorterHolder packet = new TranscoderPacketSorterHolder(this.sortSender, 9,nextPacket.timecode, extraData);
    					packet.addFragment(packetHeader, 0, packetHeader.length);
    					packet.addFragment(nextPacket.buffer, 0, (int)nextPacket.len);

    					packetSorter.addVideoPacket(this.destinationName,packet);
    				}
    				else
    				{
        				synchronized(sessionDestination.getLock())
        				{
        					Publisher publisher = sessionDestination.getPublisher();
        					if (publisher!=null)
        					{
            					publisher.startVideoData((int)(packetHeader.length+nextPacket.len), nextPacket.timecode, extraData);
            					publisher.addVideoDataInc(packetHeader, 0, packetHeader.length);
            					publisher.addVideoDataInc(nextPacket.buffer, 0, (int)nextPacket.len);
        					}
        				}
    				}
    			}
    			catch(Exception ex)
    			{
    				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(501 / 84, "")+getContextStr()+Base64.getChars(1308 / 212, ""),ex);
    			}
    			
    			handled = true;
        	}

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(40 + 78, "")+getContextStr()+JSON.endsWith("", 11 * 5),ex);
		}
		
		return handled;
	}

	/**
	 * Sends one encoded VP8 packet. Bytes 2 to 4 are always zero, so no composition offset is
	 * carried in the header, although the extra-data lookup still uses timecode plus offset.
	 */
	public boolean sendVP8Frame(TranscoderPacket nextPacket)
	{
		boolean handled = false;

		
		try
		{
			if (nextPacket.buffer!=null && nextPacket.len>0)
			{
				byte[] packetHeader = new byte[5];
				packetHeader[0] = (byte)(codecId + (nextPacket.frameType << 4));
				packetHeader[1] = 1;
				packetHeader[2] = 0x00;
				packetHeader[3] = 0x00;
				packetHeader[4] = 0x00;

				try				
				{
        			Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(nextPacket.timecode + nextPacket.timecodeOffset);
        			
        			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
    				if (packetSorter != null)
    				{
    					TranscoderPacketSorterHolder packet = new TranscoderPacketSorterHolder(this.sortSender, 9,nextPacket.timecode, extraData);
    					packet.addFragment(packetHeader, 0, packetHeader.length);
    					packet.addFragment(nextPacket.buffer, 0, (int)nextPacket.len);

    					packetSorter.addVideoPacket(this.destinationName,packet);
    				}
    				else
    				{
        				synchronized(sessionDestination.getLock())
        				{
        					Publisher publisher = sessionDestination.getPublisher();
        					if (publisher!=null)
        					{
	    						publisher.startVideoData((int)(packetHeader.length+nextPacket.len), nextPacket.timecode, extraData);
	    						publisher.addVideoDataInc(packetHeader, 0, packetHeader.length);
	    						publisher.addVideoDataInc(nextPacket.buffer, 0, (int)nextPacket.len);
        					}
        				}
    				}	
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(54 + 113, "")+getContextStr()+JSON.endsWith("", 114 + 42),ex);
				}
				
				handled = true;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 57 * 23)+getContextStr()+JSON.endsWith("", 1254 / 181),ex);
		}
		
		return handled;
		
	}

	
	/**
	 * For this path the tag header is a single byte: frame type and codec id. With codec id 9 and
	 * frame type 1 that byte is 9 + 16 = 25.
	 */
	public boolean sendH263Frame(TranscoderPacket nextPacket)
	{
		boolean handled = false;
		try
		{
			if (nextPacket.buffer!=null && nextPacket.len>0)
			{
	    		byte[] packetHeader = new byte[1];
				packetHeader[0] = (byte)(codecId + (nextPacket.frameType << 4));

				try				
				{
        			Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(nextPacket.timecode + nextPacket.timecodeOffset);

        			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
    				if (packetSorter != null)
    				{
    					TranscoderPacketSorterHolder packet = new TranscoderPacketSorterHolder(this.sortSender, 9,nextPacket.timecode, extraData);
    					packet.addFragment(packetHeader, 0, packetHeader.length);
    					packet.addFragment(nextPacket.buffer, 0, (int)nextPacket.len);
  					
    					packetSorter.addVideoPacket(this.destinationName,packet);
    				}
    				else
    				{
        				synchronized(sessionDestination.getLock())
        				{
        					Publisher publisher = sessionDestination.getPublisher();
        					if (publisher!=null)
        					{
		    				    publisher.startVideoData((int)(packetHeader.length+nextPacket.len), nextPacket.timecode, extraData);
	    						publisher.addVideoDataInc(packetHeader, 0, packetHeader.length);
	   						    publisher.addVideoDataInc(nextPacket.buffer, 0, (int)nextPacket.len);
        					}
        				}
    				}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(119 - 73, "")+getContextStr()+JSON.endsWith("", 55 * 57),ex);
				}
				
				handled = true;
				
			}
	
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 57 * 55)+getContextStr()+JSON.endsWith("", -1 - 17),ex);
		}
		
		return handled;
		
	}
	
	/**
	 * Forwards a source packet whose data already holds its own tag header, so no header is added.
	 * The extra-data lookup uses the absolute timecode plus the offset read from the packet, while
	 * the sorter and publisher get the absolute timecode alone. The publisher path uses a single
	 * addVideoData call rather than the incremental ones.
	 */
	public boolean sendPassThroughPacket(AMFPacket nextFrame)
	{
		boolean handled = false;
		try
		{
			Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(nextFrame.getAbsTimecode()+FLVUtils.getVideoTimecodeOffset(nextFrame));

			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder packet = new TranscoderPacketSorterHolder(this.sortSender, 9,nextFrame.getAbsTimecode(), extraData);
				packet.addFragment(nextFrame.getData(), 0, nextFrame.getSize());
				
				packetSorter.addVideoPacket(this.destinationName, packet);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher!=null)
						publisher.addVideoData(nextFrame.getData(), 0, nextFrame.getSize(), nextFrame.getAbsTimecode());
				}
			}
			handled = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(5 * 31, "")+getContextStr()+Base64.getChars(-33 - -45, ""),ex);
		}
		
		return handled;
	}
	
	/**
	 * Nothing is sent for this codec's configuration. Returning true lets the run loop clear the
	 * pending-config flag and send the packet as a normal frame.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket nextPacket)
	{
		boolean handled = true;

		return handled;
	}
	
	/**
	 * Builds VP8 codec info from the registered encoder frame size, using the actual size as both
	 * coded and display size. The frame rate is the decoder rate divided by skip+1 and is only set
	 * when positive. The info is stored on the encode and destination, announced to listeners and
	 * logged, and a WebM track record is sent. If the frame-size lookup returns null, the outer
	 * catch logs and false is returned, so the flag stays set.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket nextPacket)
	{
		boolean handled = false;
		try
		{
			MediaCodecInfoVideo info = new MediaCodecInfoVideo();
			
			TranscoderVideoFrameSizeHolder encoderFrameSize = sessionVideo.getEncoderFrameSize(frameSize);
			
			info.setCodecId(8);
			info.setVideoWidth((int)encoderFrameSize.getActualWidth());
			info.setVideoHeight((int)encoderFrameSize.getActualHeight());
			info.setDisplayWidth((int)encoderFrameSize.getActualWidth());
			info.setDisplayHeight((int)encoderFrameSize.getActualHeight());

			double encoderFrameRate = sessionVideo.getDecoderFrameRate();
			
			if (skipFrameCount > 0)
				encoderFrameRate = encoderFrameRate / (skipFrameCount + 1);
			
			if (encoderFrameRate > 0)
				info.setFrameRate(encoderFrameRate);
			
			videoEncode.setCodecInfo(info);
			sessionDestination.updateEncodeCodecInfoVideo(nextPacket.timecode,info);			
			
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(videoEncode, info);
			logEncoderInfo();
			
			byte[] webmTrack = WebMUtils.videoCodecConfigToWebMTrack(info, 0, 5);
			// Byte 0 becomes 24, which is codec 8 plus the key-frame nibble (8 + 16). The next
			// four bytes are zeroed, giving packet type 0 and a zero offset ahead of the track
			// data.
			webmTrack[0] = (byte)24;
			webmTrack[1] = 0;
			webmTrack[2] = 0;
			webmTrack[3] = 0;
			webmTrack[4] = 0;
			
			try
			{
    			Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(nextPacket.timecode + nextPacket.timecodeOffset);

    			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packet = new TranscoderPacketSorterHolder(this.sortSender, 9,nextPacket.timecode, extraData);
					packet.addFragment(webmTrack, 0, webmTrack.length);
					
					packetSorter.addVideoPacket(this.destinationName, packet);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher!=null)
						{
							publisher.startVideoData(webmTrack.length, nextPacket.timecode,extraData); 
							publisher.addVideoDataInc(webmTrack, 0, webmTrack.length);
	            		}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 55 * 59)+getContextStr()+JSON.endsWith("", 1505 / 237),ex);
			}
			
			handled = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 48 - 38)+getContextStr()+JSON.endsWith("", -6 - -48),ex);
		}
		return handled;		
	}
	
	
	/**
	 * Pulls the parameter sets out of an encoded H.264 frame, converts them to an AVCC record and
	 * decodes that record to fill codec info and nalUnitLen. If any step yields null, nothing is
	 * sent and false is returned, so the run loop keeps the flag set and tries again with the next
	 * packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket nextPacket)
	{
		boolean handled = false;
		try
		{
			if (nextPacket.buffer!=null && nextPacket.len>0)
			{
				RTPPacketCodecConfigInfo cc = H264Utils.extractCodecConfigFromFrame(nextPacket.buffer,0,(int)nextPacket.len);
				if (cc!=null)
				{
					byte[] avcc = H264Utils.codecConfigInfoToAVCC(cc);
					if (avcc!=null)
					{
						H264CodecConfigInfo h264CC = H264Utils.decodeAVCC(avcc,0);
						if (h264CC!=null)
						{
							MediaCodecInfoVideo info = new MediaCodecInfoVideo();
							info.setCodecId(7);
							info.setVideoLevel(h264CC.levelIDC);
							info.setVideoProfile(h264CC.profileIDC);
							info.setVideoWidth(h264CC.width);
							info.setVideoHeight(h264CC.height);
							info.setDisplayWidth(h264CC.displayWidth);
							info.setDisplayHeight(h264CC.displayHeight);
							info.setFrameRate(h264CC.frameRate);
							info.setCodecConfig(avcc);
							// Must be updated before later frames go through sendH264Frame, whose
							// SEI parsing depends on the prefix length.
							nalUnitLen = h264CC.getNALUnitLen();
							
							videoEncode.setCodecInfo(info);
							sessionDestination.updateEncodeCodecInfoVideo(nextPacket.timecode,info);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(videoEncode, info);
							logEncoderInfo();
							
				    		int offset = 0;

				    		byte[] packetHeader = new byte[5];
				    		// A configuration record is sent as a key frame with packet type 0 and
				    		// a zero offset. For codec 7 the header is 0x17 0x00 0x00 0x00 0x00,
				    		// followed by the AVCC bytes.
				    		packetHeader[0] =  (byte)(codecId + (1 << 4));
				    		packetHeader[1] = 0;
				    		packetHeader[2] = (byte)((offset >> 16) & 0xFF);
				    		packetHeader[3] = (byte)((offset >> 8) & 0xFF);
				    		packetHeader[4] = (byte)((offset) & 0xFF);

				    		try				
				    		{
	                			Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(nextPacket.timecode + nextPacket.timecodeOffset);

				    			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			    				if (packetSorter != null)
			    				{
			    					TranscoderPacketSorterHolder packet = new TranscoderPacketSorterHolder(this.sortSender, 9,nextPacket.timecode, extraData);
			    					packet.addFragment(packetHeader, 0, packetHeader.length);
			    					packet.addFragment(avcc, 0, avcc.length);
			    					
			    					packetSorter.addVideoPacket(this.destinationName, packet);
			    				}
			    				else
			    				{
                    				synchronized(sessionDestination.getLock())
                    				{
                    					Publisher publisher = sessionDestination.getPublisher();
                    					if (publisher!=null)
                    					{
				    						publisher.startVideoData(packetHeader.length+avcc.length, nextPacket.timecode, extraData);
				    						publisher.addVideoDataInc(packetHeader, 0, packetHeader.length);
				    						publisher.addVideoDataInc(avcc, 0, avcc.length);
                    					}
                    				}
			    				}
                    	
				    		}
				    		catch(Exception ex)
				    		{
				    			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 37 * 41)+getContextStr()+Base64.getChars(15 + 90, ""),ex);
				    		}
				    		
				    		handled = true;
				    		
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(-18 - -64, "")+getContextStr()+JSON.endsWith("", 274 / 60),ex);
		}
		return handled;
	}

	/**
	 * The H.265 counterpart of sendH264CodecConfig. It builds an HVCC record, fills codec info and
	 * nalUnitLen from it, and returns false without sending when any step yields null.
	 */
	public boolean sendH265CodecConfig(TranscoderPacket nextPacket)
	{
		boolean handled = false;
		try
		{
			if (nextPacket.buffer!=null && nextPacket.len>0)
			{
				RTPPacketCodecConfigInfo cc = H265Utils.extractCodecConfigFromFrame(nextPacket.buffer,0,(int)nextPacket.len);
				if (cc!=null)
				{
					byte[] hvcc = H265Utils.codecConfigInfoToHVCC(cc);
					if (hvcc!=null)
					{
						H265CodecConfigInfo h265CC = H265Utils.decodeHVCC(hvcc,0);
						if (h265CC!=null)
						{
							MediaCodecInfoVideo info = new MediaCodecInfoVideo();
							info.setCodecId(12);
							info.setVideoLevel(h265CC.getLevel());
							info.setVideoProfile(h265CC.getProfile());
							info.setVideoWidth(h265CC.getFrameWidth());
							info.setVideoHeight(h265CC.getFrameHeight());
							info.setDisplayWidth(h265CC.getDisplayWidth());
							info.setDisplayHeight(h265CC.getDisplayHeight());
							info.setFrameRate(h265CC.getFrameRate());
							info.setCodecConfig(hvcc);
							nalUnitLen = h265CC.getNALUnitLen();
							
							videoEncode.setCodecInfo(info);
							sessionDestination.updateEncodeCodecInfoVideo(nextPacket.timecode,info);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(videoEncode, info);
							logEncoderInfo();
							
				    		int offset = 0;

				    		byte[] packetHeader = new byte[5];
				    		// For codec 12 the header starts with 28 (0x1C), then packet type 0
				    		// and a zero offset, followed by the HVCC bytes.
				    		packetHeader[0] =  (byte)(codecId + (1 << 4));
				    		packetHeader[1] = 0;
				    		packetHeader[2] = (byte)((offset >> 16) & 0xFF);
				    		packetHeader[3] = (byte)((offset >> 8) & 0xFF);
				    		packetHeader[4] = (byte)((offset) & 0xFF);

				    		try				
				    		{
	                			Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(nextPacket.timecode + nextPacket.timecodeOffset);

				    			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			    				if (packetSorter != null)
			    				{
			    					TranscoderPacketSorterHolder packet = new TranscoderPacketSorterHolder(this.sortSender, 9,nextPacket.timecode, extraData);
			    					packet.addFragment(packetHeader, 0, packetHeader.length);
			    					packet.addFragment(hvcc, 0, hvcc.length);
			    					
			    					packetSorter.addVideoPacket(this.destinationName, packet);
			    				}
			    				else
			    				{
                    				synchronized(sessionDestination.getLock())
                    				{
                    					Publisher publisher = sessionDestination.getPublisher();
                    					if (publisher!=null)
                    					{
				    						publisher.startVideoData(packetHeader.length+hvcc.length, nextPacket.timecode, extraData);
				    						publisher.addVideoDataInc(packetHeader, 0, packetHeader.length);
				    						publisher.addVideoDataInc(hvcc, 0, hvcc.length);
                    					}
                    				}
			    				}
                    	
				    		}
				    		catch(Exception ex)
				    		{
				    			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 118 + 56)+getContextStr()+JSON.endsWith("", 519 / 106),ex);
				    		}
				    		
				    		handled = true;
				    		
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(989 / 246, "")+getContextStr()+JSON.endsWith("", -65 - -62),ex);
		}
		return handled;
	}

	
	/**
	 * Sets the video codec id on the publisher's stream under the destination lock. It does
	 * nothing when there is no publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher!=null)
			{
				publisher.getStream().setPublishVideoCodecId(codecId);
			}
		}
	}
	
	/**
	 * Drains the queue until the worker is inactive, the queue is empty, or encoderCycles passes
	 * maxCycleCount. Since the count is checked before each dequeue and starts at 0, a
	 * maxCycleCount of 10 allows 11 items per call. On exit it clears isRunning and calls
	 * runIfNeeded while still holding lock.
	 */
	@Override
	public void run()
	{
		int encoderCycles = 0;
		
		while(true)
		{
			try
			{
				boolean encodeThisFrame;
				TranscoderEncodeFrameHolder encoderNextFrame = null;
				synchronized(lock)
				{
					if (!active || encoderCycles>maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();						
						break;
					}
					if (encodeFrameQueue.size()<=0)
					{
						isRunning = false;
						runIfNeeded();						
						break;
					}

					// Only the dequeue and the skip decision happen under lock. Encoding and
					// sending run outside it, so addEncoderFrame and addPassThroughPacket are not
					// blocked meanwhile.
					encoderNextFrame = encodeFrameQueue.remove(0);
					encoderCycles++;
				}

				
				if (encoderNextFrame.encoderNextFrame!=null)
				{

					encodeThisFrame = true;
					
					synchronized(lock)
					{
						// The effective skip count adds the session's extra skip to the configured
						// one. In keyframes-only mode only frames of type 1 are encoded and the
						// counter resets. Otherwise the counter tracks dropped frames. With N = 2,
						// the counter goes 0 (drop, becomes 1), 1 (drop, becomes 2), then 2 >= 2
						// (encode, reset to 0), so one frame in three is encoded.
						int ourSkipCount = skipFrameCount + videoEncode.getSkipFrameCount();
						boolean ourKeyframesOnly = videoEncode.isKeyFramesOnly();
						int ourSkippedCount = videoEncode.getFramesSkipped();
						
						if (ourKeyframesOnly)
						{
							ourSkippedCount = 0;
							encodeThisFrame = encoderNextFrame.encoderNextFrame.frameType==1L;
						}
						else if (ourSkipCount>0)
						{
							// && binds tighter than ||. When key frames follow the source, a
							// source key frame is always encoded and restarts the skip cycle.
							if (keyFrameFollowSource && encoderNextFrame.encoderNextFrame.frameType == 1 || ourSkippedCount >= ourSkipCount)
								ourSkippedCount = 0;
							else
							{
								encodeThisFrame = false;
								ourSkippedCount++;
							}
						}
						else
							ourSkippedCount = 0;
		
						// A disabled rendition still updates the counter and releases the frame
						// below; it just never encodes.
						if (disabled)
							encodeThisFrame = false;
							
						videoEncode.setFramesSkipped(ourSkippedCount);
					}					
					
					
					if (encodeThisFrame)
					{
						try
						{
							List<TranscoderPacket> encodedFrames = new ArrayList<>();
							long status = 0;

							long encodeFlags = 0;
							// Example with interval 60: frame numbers 60, 120 and so on get flag
							// 1, and all others get 2. With an interval of 0, the modulo throws.
							// The inner catch logs it and the frame is still released below.
							long encoderFrameNumber = incFrameCount();
							
							// when not following the source, every keyFrameInterval-th frame is flagged differently
							if (!keyFrameFollowSource)
								encodeFlags = encoderFrameNumber % keyFrameInterval == 0 ? 1 : 2;
							

							videoEncode.notifyOnBeforeEncodeFrame(destinationVideo, encoderFrameNumber);
							
							// Uses the same ring-slot index as preprocessEncoderFrame, so the
							// encoder reads the buffer that was preprocessed for this frame.
							status = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, 
									encoderNextFrame.encoderNextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames(),
									frameSizeIndex,
									encodeFlags);
							doNativeLogging();
							if (status!=0)
							{
								if (encodeFrameOk)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", 40 - 17)+destinationName+Base64.getChars(1548 / 252, "")+status);
								encodeFrameOk = false;
							}
							else
								encodeFrameOk = true;
							
							// Collects whatever encoded packets the native encoder returns. Each
							// packet is sent in order below, and an empty list sends nothing for
							// this input.
							status = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, encodedFrames);
							doNativeLogging();
							if (status!=0)
							{
								if (encodedFrameOk)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", 57 - 11)+destinationName+JSON.endsWith("", 33 - 5)+status);
								encodedFrameOk = false;
							}
							else
								encodedFrameOk = true;
							
							// Pending grab requests are cleared as they are read. Each request
							// reads this frame's buffer at the requested size, and only frames
							// that come back with bytes are handed to the handler thread pool.
							if (destinationVideo.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> grabRequests = destinationVideo.getAndClearPendingFrameGrabs();
								for(TranscoderFrameGrabHolder grabRequest:grabRequests)
								{
									TranscoderNativeVideoFrame nativeFrame = new TranscoderNativeVideoFrame();
									nativeFrame.setWidth(grabRequest.width);
									nativeFrame.setHeight(grabRequest.height);
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, encoderNextFrame.encoderNextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames(), frameSizeIndex, nativeFrame);
									if (nativeFrame.bytes!=null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(grabRequest,nativeFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}
							
							videoEncode.notifyOnAfterEncodeFrame(destinationVideo, encoderFrameNumber);
							
							int len = encodedFrames.size();
							for(int i=0; i<len; i++)
							{
								TranscoderPacket nextPacket2 = encodedFrames.get(i);
									
								// While the destination wants codec configuration, each packet is
								// first used to send one. On success the flag clears and the same
								// packet is also sent as a frame. On failure the flag stays set
								// and the packet is not sent as a frame. For an unknown codec id
								// the flag clears, but the second switch has no matching case, so
								// nothing is sent.
								boolean sendPublishCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								if (sendPublishCodecConfig)
								{
									setPublishCodec(codecId);
									
									switch(codecId)
									{
										case 7:
											if (sendH264CodecConfig(nextPacket2))
												sendPublishCodecConfig = false;
											break;
										case 12:
											if (sendH265CodecConfig(nextPacket2))
												sendPublishCodecConfig = false;
											break;
										case 9:
											if (sendH263CodecConfig(nextPacket2))
												sendPublishCodecConfig = false;
											break;
										case 8:
											if (sendVP8CodecConfig(nextPacket2))
												sendPublishCodecConfig = false;
											break;
										default:
											sendPublishCodecConfig = false;
									}
									
									sessionDestination.setSendPublisherCodecConfigVideo(sendPublishCodecConfig);
								}
								
								if (!sendPublishCodecConfig)
								{
									switch(codecId)
									{
										case 7:
											sendH264Frame(encoderNextFrame, nextPacket2);
											break;
										case 12:
											sendH265Frame(encoderNextFrame, nextPacket2);
											break;
										case 9:
											sendH263Frame(nextPacket2);
											break;
										case 8:
											sendVP8Frame(nextPacket2);
											break;
									}
								}
							
								
							}
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.getChars(705 / 172, "")+destinationName+Base64.getChars(3 - 22, ""),ex);
						}
					}
					
					// Reached for every decoded frame that gets past the skip decision, whether it
					// was skipped, disabled, failed or encoded. The scaler gets its buffer back
					// either way.
					videoScalerWorker.markEncoderFrameDone(encoderNextFrame.encoderNextFrame.encoderNextFrame);
				}
				
				// Passthrough entries skip the encoder and go out unchanged.
				if (encoderNextFrame.packet!=null)
					sendPassThroughPacket(encoderNextFrame.packet);
							
				// Called once for every dequeued item, whatever kind it was.
				sessionDestination.sendOnMetadataUpdate();
				
			}
			catch(Exception ex)
			{
				// A failure while handling one item is logged and the loop moves on to the next
				// item instead of ending the worker.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 63 * 31),ex);
			}

		}
	}
	
}
