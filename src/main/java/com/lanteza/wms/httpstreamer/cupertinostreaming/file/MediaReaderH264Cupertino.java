/*
 * Serves an H.264 media file as segmented HTTP streaming chunks, with an estimated bitrate for
 * each track and optional CEA-608 or WebVTT captions. indexFile calls loadProperties first, which
 * reads configuration into fields once. Under the shared lock it then estimates audio and video
 * bitrates from track sizes plus transport stream overhead, and cuts the timeline into index
 * items, at key frames when there are any and into fixed-length pieces when there are none.
 * fillChunk reads one index item's packets through the base class and passes them to a packetizer
 * built lazily from the same configuration. initTimedTextDelegates, run from indexFile, picks the
 * caption provider, and insertCaptions later uses it to write caption commands into the SEI
 * messages of video packets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Fields not declared here are inherited from the base reader: cursor, container, lock,
 * audioCodec, videoCodec, duration, length, nalUnitLen, captionsEnabled, captionsDelegate and the
 * file-read flags.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
    private static final Class<MediaReaderH264Cupertino> loggerClass = MediaReaderH264Cupertino.class;
	/**
	 * Passed as the first format argument of the warning logged when the caption delegate cannot
	 * be created.
	 */
	private static final Object delegateLogLabel = JSON.endsWith("", 42 - -23);
	public static final boolean DEFAULT_USEWEBVTTFORCAPTION = false;
	public static final boolean DEFAULT_PACKEKTIZEALLSTREAMSASTS = false;
    /**
     * All durations here are in milliseconds. A key-frame chunk closes once elapsed time reaches
     * targetChunkDuration minus this tolerance, so with the defaults a chunk may end at a key
     * frame 9500 ms after its start.
     */
    private int chunkDurationTolerance = 500;
	private int targetChunkDuration = 10000;
	/**
	 * Minimum spacing between items of the key-frame-only playlist built in indexFile.
	 */
	private int keyFrameChunkDuration = 2000;
    /**
     * A key frame within this many milliseconds of the requested play start becomes the first
     * chunk start. Otherwise the key frame before the start is used.
     */
    private int playStartTolerance = 500;
	/**
	 * Number of audio frames grouped per transport stream fragment in the audio bitrate estimate.
	 * It is also handed to the packetizer.
	 */
	private int audioGroupCount = 3;
	
	/**
	 * Created on first use by getPacketizer and reused for every later chunk of this reader.
	 */
	private CupertinoPacketizerVOD packetizer= null;

	/**
	 * Cleared by the first loadProperties call, so configuration is read at most once per reader.
	 */
	private boolean configPending = true;
	private boolean debugFlag = true;
	private boolean legacyFlag = true;
	private boolean forceH264Baseline = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKEKTIZEALLSTREAMSASTS;
	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;

	private String captionLanguage = null;
	private ITimedTextProviderCEA608 cea608Provider = null;		
	private String textTrackName = null;
	private ITimedTextProviderWebVTT webVTTProvider  = null;

	private boolean stripCea608Captions = false;
	private boolean useWebVTTForCaptions = DEFAULT_USEWEBVTTFORCAPTION;
	
	/**
	 * Transport stream PIDs. They can be overridden from application properties and are copied
	 * into the packetizer when it is built.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	private int ecmPID = 512;

	/**
	 * Class name passed to VODTimedTextDelegateFactory. Timed-text properties can replace it.
	 */
	protected String captionsDelegateClass = Base64.getChars(12 + 56, "");
	/**
	 * Caps the CEA-608 commands written into one video frame. buildSEICaptionBytes packs the count
	 * into the low five bits of a byte, so values above 31 would spill into the flag bits.
	 */
	protected int captionMaxCommandsPerFrame = 31;
	
	@Override
	public void open(String mediaFile, String streamName)
	{
		// The cursor type is set before the base open runs, so it is in place while the file is
		// opened.
		setCursorType(0);
		super.open(mediaFile, streamName);
	}
	
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
    {
		// Each setting is read from several property sets in turn, and each read uses the previous
		// value as its default, so a later set wins only when it defines that key. For example,
		// chunkDurationTolerance starts at 500; if only the streamer set defines the second key,
		// as 400, the result is 400. With a null context the defaults stay, and the flag is still
		// cleared, so the read is never retried.
		if (configPending)
		{
	    	IHTTPStreamerApplicationContext httpStreamerApplicationContext = index.getApplicationContext();
	    	if (httpStreamerApplicationContext != null)
	    	{
	    		// Data events and the chunk-start counter reset come only from a Cupertino
	    		// streamer context. Other context types keep the field defaults.
	    		if (httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
	    		{
	    			enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).isEnableDataEvents();
	    			onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).isOnChunkStartResetCounter();
	    		}
	    		
	    		WMSProperties properties = httpStreamerApplicationContext.getProperties();
	    		WMSProperties ihsProperties = httpStreamerApplicationContext.getAppInstance().getHTTPStreamerProperties();
	    		WMSProperties tiedTextProperties = httpStreamerApplicationContext.getAppInstance().getTimedTextProperties();
	    		
	    		// Four reads that alternate between application and HTTP streamer properties,
	    		// under two keys. The last set that defines a key decides the value.
	    		chunkDurationTolerance = properties.getPropertyInt(Base64.getChars(740 / 221, ""), chunkDurationTolerance);
	    		chunkDurationTolerance = ihsProperties.getPropertyInt(JSON.endsWith("", 1197 / 172), chunkDurationTolerance);
	    		chunkDurationTolerance = properties.getPropertyInt(Base64.getChars(49 - 43, ""), chunkDurationTolerance);
	    		chunkDurationTolerance = ihsProperties.getPropertyInt(Base64.getChars(727 / 109, ""), chunkDurationTolerance);

	    		keyFrameChunkDuration = properties.getPropertyInt(Base64.getChars(118 - 88, ""), keyFrameChunkDuration);
	    		keyFrameChunkDuration = ihsProperties.getPropertyInt(Base64.getChars(26 - 24, ""), keyFrameChunkDuration);
	    		
	    		playStartTolerance = properties.getPropertyInt(JSON.endsWith("", 1117 / 205), playStartTolerance);
	    		playStartTolerance = ihsProperties.getPropertyInt(JSON.endsWith("", 94 + 59), playStartTolerance);

	    		targetChunkDuration = properties.getPropertyInt(JSON.endsWith("", 20 - 17), targetChunkDuration);
	    		targetChunkDuration = ihsProperties.getPropertyInt(JSON.endsWith("", 39 * 61), targetChunkDuration);
	    		targetChunkDuration = properties.getPropertyInt(Base64.getChars(44 + 13, ""), targetChunkDuration);
	    		targetChunkDuration = ihsProperties.getPropertyInt(Base64.getChars(56 - 20, ""), targetChunkDuration);

	    		audioGroupCount = properties.getPropertyInt(JSON.endsWith("", 18 + 64), audioGroupCount);
	    		audioGroupCount = ihsProperties.getPropertyInt(JSON.endsWith("", 51 * 7), audioGroupCount);
	    		audioGroupCount = properties.getPropertyInt(Base64.getChars(15 * 63, ""), audioGroupCount);
	    		audioGroupCount = ihsProperties.getPropertyInt(Base64.getChars(5 * 63, ""), audioGroupCount);

	    		// Both application reads come before both streamer reads, so a streamer setting
	    		// overrides the application one.
	    		forceH264Baseline = properties.getPropertyBoolean(JSON.endsWith("", 82 + 52), forceH264Baseline);
	    		forceH264Baseline = properties.getPropertyBoolean(JSON.endsWith("", 11 * 23), forceH264Baseline);
	    		forceH264Baseline = ihsProperties.getPropertyBoolean(Base64.getChars(28 - -30, ""), forceH264Baseline);
	    		forceH264Baseline = ihsProperties.getPropertyBoolean(Base64.getChars(59 - -14, ""), forceH264Baseline);

	    		// These flags and the read-buffer size are inherited fields that the base reader
	    		// uses when it reads the file.
	    		debugAACTimecodes = properties.getPropertyBoolean(JSON.endsWith("", 27 * 7), debugAACTimecodes);
	    		debugAACTimecodes = ihsProperties.getPropertyBoolean(JSON.endsWith("", 7 + 14), debugAACTimecodes);

	    		debugMP3Timecodes = properties.getPropertyBoolean(Base64.getChars(-53 - -1, ""), debugMP3Timecodes);
	    		debugMP3Timecodes = ihsProperties.getPropertyBoolean(JSON.endsWith("", -66 - -40), debugMP3Timecodes);

	    		optimizeFileReads = properties.getPropertyBoolean(JSON.endsWith("", 204 / 39), optimizeFileReads);
	    		optimizeFileReads = ihsProperties.getPropertyBoolean(JSON.endsWith("", 430 / 127), optimizeFileReads);
	    		optimizeFileReads = properties.getPropertyBoolean(JSON.endsWith("", 25 + 87), optimizeFileReads);
	    		optimizeFileReads = ihsProperties.getPropertyBoolean(JSON.endsWith("", 607 / 133), optimizeFileReads);

	    		optimizeFileReadsBufferSize = properties.getPropertyInt(Base64.getChars(49 * 21, ""), optimizeFileReadsBufferSize);
	    		optimizeFileReadsBufferSize = ihsProperties.getPropertyInt(Base64.getChars(-9 - 31, ""), optimizeFileReadsBufferSize);

	    		// These two are read only from application properties.
	    		packetizeAllStreamsAsTS = properties.getPropertyBoolean(Base64.getChars(34 - 20, ""), packetizeAllStreamsAsTS);
	    		alwaysSendZeroPacketLen = properties.getPropertyBoolean(JSON.endsWith("", 23 * 5), alwaysSendZeroPacketLen);
	    		
	    		// Caption settings alternate between application properties and the application's
	    		// timed-text properties, with the timed-text set read after each application read.
	    		captionsEnabled = properties.getPropertyBoolean(JSON.endsWith("", 15 * 43), captionsEnabled);
	    		captionsEnabled = tiedTextProperties.getPropertyBoolean(Base64.getChars(-31 - -27, ""), captionsEnabled);
	    		captionsEnabled = properties.getPropertyBoolean(JSON.endsWith("", 13 * 51), captionsEnabled);
	    		captionsEnabled = tiedTextProperties.getPropertyBoolean(Base64.getChars(-6 - -9, ""), captionsEnabled);

	    		captionsDelegateClass = properties.getPropertyStr(Base64.getChars(1414 / 247, ""), captionsDelegateClass);
	    		captionsDelegateClass = tiedTextProperties.getPropertyStr(Base64.getChars(89 - 13, ""), captionsDelegateClass);
	    		
	    		stripCea608Captions = properties.getPropertyBoolean(Base64.getChars(6 - -4, ""), stripCea608Captions);
	    		stripCea608Captions = tiedTextProperties.getPropertyBoolean(JSON.endsWith("", 7 * 3), stripCea608Captions);
	    		
	    		useWebVTTForCaptions = properties.getPropertyBoolean(Base64.getChars(-16 - -23, ""), useWebVTTForCaptions);
	    		useWebVTTForCaptions = tiedTextProperties.getPropertyBoolean(Base64.getChars(-19 + 84, ""), useWebVTTForCaptions);

	    		// Only application properties can turn on the TS offset, which is copied into the
	    		// packetizer.
	    		addTSOffset  = properties.getPropertyBoolean(JSON.endsWith("", 3 * 9), addTSOffset);
	    		
    			// Only timed-text properties can change the per-frame command cap.
    			captionMaxCommandsPerFrame = tiedTextProperties.getPropertyInt(JSON.endsWith("", 11 * 57), captionMaxCommandsPerFrame);
	    		
	    		// PIDs come only from application properties and keep their defaults otherwise.
	    		videoPID = properties.getPropertyInt(Base64.getChars(7 * 45, ""), videoPID);
	    		audioPID = properties.getPropertyInt(Base64.getChars(127 - 76, ""), audioPID);
	    		dataPID = properties.getPropertyInt(JSON.endsWith("", 19 * 63), dataPID);
	    		ecmPID = properties.getPropertyInt(JSON.endsWith("", 839 / 231), ecmPID);
        	}

        	configPending = false;
		}
    }

	/**
	 * Does nothing when captions are disabled or a delegate already exists, so only the first
	 * request decides the delegate and provider. The delegate is created from a context describing
	 * this reader's file and stream, then it indexes the file's timed text. After that it is asked
	 * for per-language providers of whichever interface useWebVTTForCaptions selects.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if(!captionsEnabled || captionsDelegate != null)
			return;

		captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest), this.captionsDelegateClass);
		// A missing delegate leaves both providers null, so indexFile registers a null provider
		// and insertCaptions returns early.
		if(captionsDelegate == null)
		{
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(23 * 23, ""), delegateLogLabel, this.captionsDelegateClass));
			return;
		}

		captionsDelegate.indexTimedText();
		// The same class object is used to ask the delegate for languages and to filter the
		// returned providers.
		Class providerClass = ITimedTextProviderWebVTT.class;
		if(!useWebVTTForCaptions)
			providerClass = ITimedTextProviderCEA608.class;
		Map<String, IVODTimedTextProvider> providerMap = captionsDelegate.determineCaptionLanguages(captionRequest, providerClass);
		IVODTimedTextProvider captionsProvider = null;
		// Which language wins depends on the key order of the map the delegate returns.
		if(providerMap != null && !providerMap.isEmpty())
		{
			// use the first language whose provider matches the wanted caption type
			for(String captionLangID : providerMap.keySet())
			{
				IVODTimedTextProvider provider = providerMap.get(captionLangID);
				if(providerClass.isInstance(provider))
				{
					captionsProvider = provider;
					captionLanguage = captionLangID;
					break;
				}
			}
		}
		
		// The isInstance filter above means the chosen provider already implements the interface
		// it is cast to. When no provider matched, both provider fields keep their previous
		// values.
		if(captionsProvider != null)
		{
			if(useWebVTTForCaptions)
				webVTTProvider = (ITimedTextProviderWebVTT)captionsProvider;
			else
				cea608Provider = (ITimedTextProviderCEA608)captionsProvider;
		}
	}

	/**
	 * Null until initTimedTextDelegates finds a matching provider.
	 */
	public String getCaptionLanguageID()
	{
		return captionLanguage;
	}

	/**
	 * Configuration is loaded before the lock is taken, so every later step sees the final values.
	 * Any exception inside the lock is logged and not rethrown, which can leave the index with
	 * bitrates or items only partly set. Caption setup runs after the lock is released.
	 */
	@Override
    public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
    	loadProperties(index);
    	
		synchronized(lock)
		{
			try
			{	
				index.setAudioCodec(audioCodec);
	
				QTAtommoov moov = container.getMoovAtom();
				double audioDuration = 0;
				double videoDuration = 0;
				// Either track can be null. The audio and video sections each skip themselves when
				// their track is missing.
				QTAtomtrak trakAudio = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak trakVideo = moov.getVideoTrack(trackIndexVideo);
	
				// Read before the audio section, because the audio estimate needs to know whether
				// key frames, and so a muxed video stream, exist.
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				
				// audio metadata and bitrate estimate
				if (trakAudio != null)
				{
					long audioTimeScale = trakAudio.getMdiaAtom().getTimescale();
					// Duration in seconds is the media duration divided by the timescale, for
					// example 441000 / 44100 = 10.0 s.
					double audioTrackDuration = (double)trakAudio.getMdiaAtom().getDuration()/audioTimeScale;
					
					long totalAudioTrackSizeBytes = cursor.audioGetTotalTrackSize();
					if (audioTrackDuration >= 0.0)
					{					
						long numAudioFrames = cursor.getAudioSampleCount();
						
						// Transport stream overhead is added only when audio will be muxed as TS,
						// that is alongside key-framed video or when all streams are forced to TS.
						// Otherwise the plain track bitrate is reported.
						if (numAudioFrames > 0 && (videoKeyFrameCount > 0 || packetizeAllStreamsAsTS))
						{
							long[] tsHeaderSizes = CupertinoTransportStreamUtils.getTSHeaderSizes();
	
							// Adds a 7-byte ADTS header to each audio frame.
							long adtsSizeBytes = totalAudioTrackSizeBytes+(numAudioFrames*7);
	
							// Ceiling division of frames into groups. For example, 1000 frames
							// with a group count of 3 give 333 + 1 = 334 fragments.
							long chunkedAudioFragments = (numAudioFrames/audioGroupCount) + (((numAudioFrames % audioGroupCount) == 0) ? 0 : 1);
	
							// Each fragment costs one header of the first size. Each further
							// 188-byte TS packet, found by subtracting the fragments from the
							// 188-byte packet count, costs one header of the second size. A flat
							// 94 bytes per fragment is added on top, so 188000 ADTS bytes and 334
							// fragments give 1000 - 334 = 666 extra packets.
							long pmtPacketsSize = (chunkedAudioFragments*tsHeaderSizes[0]);
							long tsPackets = (adtsSizeBytes/188) - chunkedAudioFragments;
							long tsPacketSize = (tsPackets*tsHeaderSizes[1]);
							long tsSize = adtsSizeBytes+pmtPacketsSize+tsPacketSize+(94*chunkedAudioFragments);
							
			                // Bits per second is the total TS bytes × 8 / seconds. For example,
			                // 1,250,000 bytes over 10 s gives 1,000,000.
			                int audioCalculatedBitrate = (int)Math.round(tsSize * 8L / audioTrackDuration);
							index.setAudioBitrate(audioCalculatedBitrate);
						}
						else
							index.setAudioBitrate((int) Math.round(totalAudioTrackSizeBytes * 8L / audioTrackDuration));

						audioDuration = audioTrackDuration;
					}
					
					isPlayReadyEncryptedAudio = trakAudio.isPlayReadySampleInfo();
					
					QTAtomstbl stblAtomAudio = null;
					if (trakAudio != null)
						stblAtomAudio = trakAudio.getMdiaAtom().getMinfAtom().getStblAtom();

					if (stblAtomAudio != null)
					{
						// Fills the index's own audio codec info object, then builds a codecs
						// string from it for the log. Sources with more than two channels or above
						// 48000 Hz get a separately worded info message.
						MediaCodecInfoAudio ainfo = index.getCodecInfoAudio();
						extractCodecInfoAudio(trakAudio, ainfo);
						String psa = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(ainfo, 1);
						if (ainfo.getAudioChannels() > 2 || ainfo.getAudioSampleFrequency() > 48000)
						{
				            WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 47 * 45)+stream.getContextStr()+JSON.endsWith("", -38 - -24)+psa+JSON.endsWith("", 910 / 141)+FLVUtils.audioCodecToString(ainfo.getCodecId())+JSON.endsWith("", 315 / 47)+ainfo.toString());
						}
						else
						{
				            WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 55 * 55)+stream.getContextStr()+JSON.endsWith("", 48 + 122)+psa+JSON.endsWith("", 341 / 76)+FLVUtils.audioCodecToString(ainfo.getCodecId())+Base64.getChars(11 * 41, "")+ainfo.toString());                                
						}
					}
				}
	
				// video metadata and bitrate estimate
				if (trakVideo != null)
				{
					long timeScale = trakVideo.getMdiaAtom().getTimescale();
					long mediaDuration = trakVideo.getMdiaAtom().getDuration();
					long videoSamples = cursor.getVideoSampleCount();
					videoKeyFrameCount = cursor.getVideoKeyFrameCount();
	
					// Duration in seconds, computed the same way as for audio.
					double videoTrackDuration = (double)mediaDuration / timeScale;
					
					isPlayReadyEncryptedVideo = trakVideo.isPlayReadySampleInfo();
	
					QTAtomstbl stblAtomVideo = null;
					if (trakVideo != null)
						stblAtomVideo = trakVideo.getMdiaAtom().getMinfAtom().getStblAtom();
					
					AVCCData avccDataVideo = null;
					
					MediaCodecInfoVideo vinfo = null;
					if (stblAtomVideo != null)
					{
						// Codec info and the codecs string are produced only when the sample table
						// carries AVC configuration data. Without it vinfo stays null, which also
						// disables the peak estimate below.
						avccDataVideo = stblAtomVideo.getAVCCData();
							
						if (avccDataVideo != null)
						{
							vinfo = index.getCodecInfoVideo();
							extractCodecInfoVideo(trakVideo, vinfo);
							
							String psv = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vinfo, 1);
							// Profiles above 77 or levels above 31 get a separately worded info
							// message.
							if (vinfo.getVideoProfile() > 77 || vinfo.getVideoLevel() > 31)
							{
					            WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 1144 / 202)+stream.getContextStr()+Base64.getChars(1315 / 197, "")+psv+JSON.endsWith("", 1191 / 238)+vinfo.toString());
							}
							else
							{
					            WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(780 / 223, "")+stream.getContextStr()+JSON.endsWith("", 63 - 3)+psv+JSON.endsWith("", 49 * 13)+vinfo.toString());
							}
						}
					}
					
					long totalVideoTrackSizeBytes = 0;
					long highestBandwidth = 0;
					boolean frameRateMatches = true;
					
					// The peak estimate needs a positive duration, sample count and target length,
					// plus a declared frame rate.
					if (videoTrackDuration > 0 && videoSamples > 0 && targetChunkDuration > 0 && vinfo != null && vinfo.getFrameRate() > 0.0)
					{
						double videoFrameRate = (double)videoSamples / videoTrackDuration;
						
						// The estimate is used only when the measured rate, samples per second, is
						// within 1 fps of the declared rate. Otherwise frameRateMatches records
						// the mismatch.
						if (Math.abs(videoFrameRate - vinfo.getFrameRate()) <= 1.0)
						{
							// Frames in one target chunk. For example, 3000 samples over 100 s
							// with a 10000 ms target give round(3000 × 10000 / 100000) = 300.
							int videoFramesPerSegment = (int)Math.round((double)videoSamples * (double)targetChunkDuration / (videoTrackDuration*1000.0));
	
							// Element 0 is used as the total track size and element 1 as the
							// largest segment size. For example, a largest segment of 1,250,000
							// bytes over a 10000 ms target gives 1,250,000 × 8 × 1000 / 10000 =
							// 1,000,000 bps.
							long segmentSizeArray[] = cursor.getTotalTrackSizeAndPeakSize(videoFramesPerSegment);
							
							if (segmentSizeArray != null)
							{
								totalVideoTrackSizeBytes = segmentSizeArray[0];
								long peakSegmentSize = segmentSizeArray[1] * videoSamples / videoFramesPerSegment;
	
								// peak bitrate derived from the largest segment of one target chunk duration
								highestBandwidth = segmentSizeArray[1] * 8 * 1000 / targetChunkDuration;
							}
						}
						else
							frameRateMatches = false;
					}
						
					if (highestBandwidth < 0)
					{
						if (videoTrackDuration <= 0)
						{
				            WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(-65 - 61, "")+stream.getContextStr()+JSON.endsWith("", 1025 / 169));
						}
						else if (vinfo != null && vinfo.getFrameRate() > 0.0)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(101 - 8, "")+stream.getContextStr()+JSON.endsWith("", 1102 / 160));
						}
						else if (!frameRateMatches)
						{
					        WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 49 * 9)+stream.getContextStr()+Base64.getChars(74 + 32, ""));						
						}
					}

					// Falls back to the cursor's total size when the peak pass did not supply one.
					if (totalVideoTrackSizeBytes <= 0)
					{
						totalVideoTrackSizeBytes = cursor.videoGetTotalTrackSize();
					}
	
					if (videoTrackDuration >= 0.0)
					{
						// Estimates muxed size by adding per-frame overhead. Key frames carry
						// parameter sets and other frames 6 bytes. Without key frames or samples,
						// the raw track bitrate is reported instead.
						if (videoKeyFrameCount > 0 && videoSamples > 0)
						{
							// Default key-frame header length. It is replaced by 10 + SPS length +
							// 4 + first PPS length when the AVC configuration splits cleanly, for
							// example 10 + 25 + 4 + 4 = 43.
							int packetHeaderLen = 58;
							if (avccDataVideo != null)
							{
								byte[] avccBytes = avccDataVideo.getCodecSpecificBytes();
								if (avccBytes != null)
								{
									H264CodecConfigParts codecConfig = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
									if (codecConfig != null && codecConfig.sps != null && codecConfig.ppss != null && codecConfig.ppss.size() > 0)
									{
										packetHeaderLen = (10+codecConfig.sps.length+4+codecConfig.ppss.get(0).length);
									}
								}
							}
														
							long[] tsHeaderSizes = CupertinoTransportStreamUtils.getTSHeaderSizes();

							// For example, 5,000,000 raw bytes, 50 key frames at 43 bytes and 2950
							// other frames at 6 bytes give 5,000,000 + 2,150 + 17,700 = 5,019,850.
							long totalWindowAverageSize = totalVideoTrackSizeBytes+(videoKeyFrameCount*packetHeaderLen)+((videoSamples-videoKeyFrameCount)*6);

							// Like the audio estimate, one header of the first size per sample and
							// one of the second size per remaining 188-byte packet, plus 94 bytes
							// per sample.
							long tsPacketSizes = totalWindowAverageSize+(videoSamples*tsHeaderSizes[0]);

							long tsTypeASizes = (totalWindowAverageSize/188) - videoSamples;

							long totalTsSize = tsPacketSizes + (tsTypeASizes * tsHeaderSizes[1]) + (94*videoSamples);
							
	                        long videoCalculatedBitrateSum = Math.round(totalTsSize * 8L / videoTrackDuration);
	                        long highestBandwidthSum = 0;
	                        
	                        // Scales the raw peak by the same overhead ratio. For example, a
	                        // 1,000,000 bps peak with TS size 1.1 × raw gives 1,100,000. The peak
	                        // is set only when this result is positive.
	                        if (highestBandwidth > 0)
	                        	highestBandwidthSum = (highestBandwidth * totalTsSize)/totalVideoTrackSizeBytes;
	
	                        index.setVideoBitrateAverage((int)videoCalculatedBitrateSum);
	                        if (highestBandwidthSum > 0)
	                        	index.setVideoBitratePeak((int)highestBandwidthSum);
						}
						else
							index.setVideoBitrateAverage((int)Math.round(totalVideoTrackSizeBytes * 8L / videoTrackDuration));

						videoDuration = videoTrackDuration;
					}
				}
	
				// Reported duration, in seconds, is the longer of the two tracks. A missing track
				// contributes 0.
				double totalDuration = Math.max(audioDuration, videoDuration);
				index.setDuration(totalDuration);
	
				// playStart and playDuration are compared with file times in milliseconds. A value
				// of 0 means from the beginning and to the end respectively.
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				index.getPlaySeek();
	
				// Logs a warning only when a video track exists but has no key frames. Audio-only
				// files take the fixed-length path without a warning.
				if (videoKeyFrameCount <= 0)
				{
					if (trakVideo != null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(27 + 59, "")+stream.getContextStr()+JSON.endsWith("", 45 + 66));
					}
				}
	
				if (videoKeyFrameCount > 0)
				{
					// Two index lists are built in one pass over key frames: normal chunks, and
					// optionally key-frame-only items. Each has its own start timecode, start
					// sample and counter.
					boolean started = false;
					boolean addLastIndex = true;
					long timecodeStart = 0;
					long timecodeStartIframeOnly = 0;
					long sampleNumVideo = 0;
					long startVideoSampleIframeOnly = 0;
					long totalVideoSizeIframeOnly = 0;
					long lastTimecodeBeforeStart = 0;
					long lastSampleBeforeStart = 0;
					int chunkIndex = 0;
					int chunkIndexIframeOnly = 0;
					long totalSizeIframeOnly = 0;
					boolean createKeyFrameOnlyPlaylist = index.isCreateKeyFrameOnlyPlaylist();
					
					for(int i=0; i<videoKeyFrameCount; i++)
					{
						// Key frames whose sample number is negative are skipped entirely.
						long tempVideoSample = cursor.getVideoKeyFrameSample(i);
	
						if (tempVideoSample >= 0)
						{
							long tempTimecode = cursor.videoSampleToTimecode(tempVideoSample);
							long fileTimeMillis = cursor.videoTimecodeToTimeMillis(tempTimecode);
							// Size is sampled only when a key-frame-only playlist is wanted. It
							// feeds that playlist's bitrate.
							long tempVideoTotalSize = createKeyFrameOnlyPlaylist ? cursor.getSize() : 0;
							
							// skip key frames before the play start, then start at the nearest one
							if (!started && playStart > 0)
							{
								// Remembers the last key frame before the start, in case no later
								// key frame is close enough.
								if (fileTimeMillis < playStart)
								{
									lastTimecodeBeforeStart = fileTimeMillis;
									lastSampleBeforeStart = tempVideoSample;
									continue;
								}
								
				                // For example, with playStart 5000 and tolerance 500: a key frame
				                // at 5300 becomes the start, but one at 6000 makes the chunk start
				                // at the previous key frame, say 4000, so the requested time is
				                // covered.
				                if (Math.abs(fileTimeMillis - playStart) < playStartTolerance)
				                {
				                	timecodeStart = fileTimeMillis;
				                	sampleNumVideo = tempVideoSample;
				            		timecodeStartIframeOnly = fileTimeMillis;
				            		startVideoSampleIframeOnly = tempVideoSample;
				                	totalVideoSizeIframeOnly = tempVideoTotalSize;
				                } 
				                else
				                {
				                	timecodeStart = lastTimecodeBeforeStart;
				                	sampleNumVideo = lastSampleBeforeStart;
				            		timecodeStartIframeOnly = lastTimecodeBeforeStart;
				            		startVideoSampleIframeOnly = lastSampleBeforeStart;
				                	totalVideoSizeIframeOnly = tempVideoTotalSize;
				                }
							}
							// When playStart is 0 no key frame is skipped, and the first chunk
							// starts at timecode 0 with sample 0.
							started = true;
	
							// reached the end of the requested play duration
							if (playDuration > 0 && fileTimeMillis >= (playStart + playDuration))
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(chunkIndex++);
								indexItem.setStartTimecode(timecodeStart);
								indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								indexItem.setStartVideoSample(sampleNumVideo);
								indexItem.setLastVideoSample(-2L);
								
								index.addIndexItem(indexItem);
	
								if (createKeyFrameOnlyPlaylist)
								{
									HTTPStreamerCupertinoIndexItemH264 indexItemIframeOnly = new HTTPStreamerCupertinoIndexItemH264();
									indexItemIframeOnly.setIndex(chunkIndexIframeOnly++);
									indexItemIframeOnly.setStartTimecode(timecodeStartIframeOnly);
									indexItemIframeOnly.setStopTimecode(Math.min(playStart + playDuration, duration));
									indexItemIframeOnly.setStartVideoSample(startVideoSampleIframeOnly);
									indexItemIframeOnly.setLastVideoSample(-2L);
									
									index.addIndexKeyFrameItem(indexItemIframeOnly);
	
									totalSizeIframeOnly += totalVideoSizeIframeOnly;
								}
								
								addLastIndex = false;
								break;
							}
	
							// start a new chunk once enough time has passed since the current chunk start
							if ((fileTimeMillis - timecodeStart) >= (targetChunkDuration - chunkDurationTolerance))
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
												
								indexItem.setIndex(chunkIndex++);
								indexItem.setStartTimecode(timecodeStart);
								indexItem.setStopTimecode(fileTimeMillis);
								indexItem.setStartVideoSample(sampleNumVideo);
								indexItem.setLastVideoSample(tempVideoSample);
								
								index.addIndexItem(indexItem);
	
								timecodeStart = fileTimeMillis;
								sampleNumVideo = tempVideoSample;
							}
							
							// Key-frame-only items use their own spacing and start points,
							// independent of the normal chunk boundaries.
							if (createKeyFrameOnlyPlaylist && (fileTimeMillis - timecodeStartIframeOnly) >= keyFrameChunkDuration)
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
												
								indexItem.setIndex(chunkIndexIframeOnly++);
								indexItem.setStartTimecode(timecodeStartIframeOnly);
								indexItem.setStopTimecode(fileTimeMillis);
								indexItem.setStartVideoSample(startVideoSampleIframeOnly);
								indexItem.setLastVideoSample(tempVideoSample);
								
								index.addIndexKeyFrameItem(indexItem);
								
								totalSizeIframeOnly += totalVideoSizeIframeOnly;
								timecodeStartIframeOnly = fileTimeMillis;
								startVideoSampleIframeOnly = tempVideoSample;
								totalVideoSizeIframeOnly = tempVideoTotalSize;
							}
						}
					}
					
					// Covers the span from the last boundary to the end, using the requested end
					// when a play duration is set and the file duration otherwise.
					if (addLastIndex && videoKeyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						
						indexItem.setIndex(chunkIndex++);
						indexItem.setStartTimecode(timecodeStart);
						if (playDuration > 0)
						{
							indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						}
						else
						{
							indexItem.setStopTimecode(duration);
						}
						
						indexItem.setStartVideoSample(sampleNumVideo);
						indexItem.setLastVideoSample(-1L);
						
						index.addIndexItem(indexItem);
	
						if (createKeyFrameOnlyPlaylist)
						{
							HTTPStreamerCupertinoIndexItemH264 indexItemIframeOnly = new HTTPStreamerCupertinoIndexItemH264();
		
							indexItemIframeOnly.setIndex(chunkIndexIframeOnly++);
							indexItemIframeOnly.setStartTimecode(timecodeStartIframeOnly);
							if (playDuration > 0)
							{
								indexItemIframeOnly.setStopTimecode(Math.min(playStart + playDuration, duration));
							}
							else
							{
								indexItemIframeOnly.setStopTimecode(duration);
							}
							indexItemIframeOnly.setStartVideoSample(startVideoSampleIframeOnly);
							indexItemIframeOnly.setLastVideoSample(-1L);
							totalSizeIframeOnly += totalVideoSizeIframeOnly;
							
							index.addIndexKeyFrameItem(indexItemIframeOnly);
						}
					}
	                
					// Key-frame-only bitrate is the collected sizes × 8 divided by the video
					// duration in seconds.
					if (createKeyFrameOnlyPlaylist && totalSizeIframeOnly > 0)
					{
		                int keyframeOnlyRate = (int)Math.round(totalSizeIframeOnly * 8L / videoDuration);
						index.setKeyFrameOnlyBitrate(keyframeOnlyRate);
					}
				}
				else
				{
					// Without key frames the stream mode follows the audio codec id, with codecs
					// 1, 2 and 10 mapped to 4, 2 and 3 and others left at 3. Forcing TS overrides
					// all of them with 1.
					int steamMode = 3;
	                switch(audioCodec)
	                {
	                    case 1:
						{
	                    	steamMode = 4;
	                    	break;
						}
	                    case 2:
	                    {
	                    	steamMode = 2;
	                    	break;	                    	
	                    }
	                    case 10:
						{
	                        steamMode = 3;
	                    	break;
	                    }
	                    default:
	                    	break;
	                }
	                
	                if (packetizeAllStreamsAsTS)
	                	steamMode = 1;
	                index.setStreamMode(steamMode);
					
					long currentPlayStart = 0;
					if (playStart > 0)
						currentPlayStart = playStart;

					// Splits the requested range into target-length pieces with no sample bounds,
					// that is start and last samples of -1. For example, a 25000 ms range with a
					// 10000 ms target gives [0,10000], [10000,20000] and [20000,25000].
					int chunkIndexItem = 0;
    				long calculatedDuration = duration;
    				
	    			if (playDuration > 0)
	    				calculatedDuration = Math.min(duration, (playStart + playDuration));
	    			
	    			// no key frames: split the timeline into fixed-length chunks
	    			do
	    			{
	    				long currentChunkDuration = targetChunkDuration;
	    				if ((currentPlayStart+currentChunkDuration) > calculatedDuration)
	    					currentChunkDuration = (calculatedDuration-currentPlayStart);
	    				
		    			// Stops when the play start lies at or past the end, so an empty range
		    			// adds no items.
		    			if (currentChunkDuration <= 0)
		    				break;
	    				
						HTTPStreamerCupertinoIndexItemH264 chunkIndexCupertino = new HTTPStreamerCupertinoIndexItemH264();
	
						chunkIndexCupertino.setIndex(chunkIndexItem++);
						chunkIndexCupertino.setStartTimecode(currentPlayStart);	
						chunkIndexCupertino.setStopTimecode(currentPlayStart+currentChunkDuration);
	
						chunkIndexCupertino.setStartVideoSample(-1L);
						chunkIndexCupertino.setLastVideoSample(-1L);
							
						index.addIndexItem(chunkIndexCupertino);
	
						currentPlayStart += currentChunkDuration;
	    			} while (currentPlayStart < calculatedDuration);
				}
	    		
				// register the file info with the session
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the file length and its duration converted from milliseconds to
					// seconds under the stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, duration / 1000.0);
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}
			}
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(69 + 105, ""), e);
	        }
		}
		
		// The caption request is kept in the inherited field before the delegates are set up.
		// Whichever provider the settings select is registered on the index, even when it is null.
		if(captionsEnabled)
		{
			captionRequest = index.getCaptionRequest();
			initTimedTextDelegates(index.getCaptionRequest());

			if(useWebVTTForCaptions)
				index.setWebVTTCaptionProvider(webVTTProvider);
			else
				index.setCEA608CaptionProvider(cea608Provider);
		}
	}
	
	/**
	 * Built once from the configuration fields, with init called after every setter. Changing
	 * those fields later, including through setOnChunkStartResetCounter, does not affect an
	 * existing packetizer.
	 */
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if (packetizer == null)
		{
			packetizer = new CupertinoPacketizerVOD();
			packetizer.setAudioGroupCount(audioGroupCount);
			packetizer.setForceH264BaselineProfile(forceH264Baseline);
			packetizer.setEnableDataEvents(enableDataEvents);
			packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
			packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(addTSOffset);
			packetizer.setVideoPID(videoPID);
			packetizer.setAudioPID(audioPID);
			packetizer.setDataPID(dataPID);
			packetizer.setECMPID(ecmPID);
			packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
			packetizer.init();
       		if (forceH264Baseline)
       		{
	            WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", -62 - -27)+appInstance.getContextStr()+""+mediaName+JSON.endsWith("", 460 / 76));       			
        	}
		}
		return packetizer;
	}
	
	/**
	 * Turns one index item into a chunk request for the base reader, reads its packets under the
	 * lock, wraps them with their alternate timecodes and hands them to the packetizer. Every
	 * exception is logged and marks the chunk as failed instead of propagating.
	 */
	@Override
    public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long bitrateBPS, ID3Frames id3Frames, ID3Frames extendedId3Frames, ICupertinoEncryptor encryptor, boolean isAdaptiveMedia)
    {
		synchronized(lock)
		{
			try
			{
				CupertinoPacketizerVOD packetizer = getPacketizer();
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				
				MediaReaderH264Chunk chunkVideo = new MediaReaderH264Chunk();
				chunkVideo.timecodeStart = indexItem.getStartTimecode();
				// Start and duration come from the index item in milliseconds. The sample bounds
				// need an H.264 index item, and any other item type throws here and is caught
				// below.
				chunkVideo.timecodeDuration = indexItem.getStopTimecode()-chunkVideo.timecodeStart;
				chunkVideo.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
				chunkVideo.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();
				
                // Audio-only drops video, video-only drops audio, and key-frame-only keeps only
                // key-frame video. Flags not set here keep the chunk object's defaults.
                if (rendition.isAudioOnly())
                	chunkVideo.includeVideo = false;
                else if (rendition.isVideoOnly())
                	chunkVideo.includeAudio = false;
                else if (rendition.isKeyFrameOnly())
                {
                	chunkVideo.includeVideo = true;
                	chunkVideo.includeAudio = false;
                	chunkVideo.keyFrameOnly = true;
                }
	            chunkVideo.chunkDurationTarget = targetChunkDuration;
	            chunkVideo.bitrate = (int)bitrateBPS;
	            
				// The base reader fills chunkVideo.packets and its successful flag.
				fillChunk(httpSession, chunkVideo);

				// A failed read still packetizes whatever packets were collected, but the chunk is
				// marked unsuccessful.
				if (!chunkVideo.successful)
					chunk.setFillSuccessful(false);

				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
				long firstTimecode = -1;
				for (MediaReaderH264Packet packet : (List<MediaReaderH264Packet>)(List)chunkVideo.packets)
				{
					long timecode = packet.getTimecodeAlt();
					if(firstTimecode < 0)
						firstTimecode = timecode;
			
					packets.add(new CupertinoPacketHolder(packet.getPacket(), timecode));
				}

				chunk.setStartTimecode(chunkVideo.timecodeStart);
				chunk.setDuration(chunkVideo.timecodeDuration);
				
				// Key-frame-only renditions pass -1 as the audio codec to the packetizer.
				int actualAudioCodecID = audioCodec;
                if (rendition.isKeyFrameOnly())
                	actualAudioCodecID = -1;

				// Audio-only renditions and items with a negative start sample, such as the
				// fixed-length items from indexFile, are packetized with video codec -1 and a
				// stream mode chosen from the audio codec.
				if (rendition.isAudioOnly() || chunkVideo.sampleVideoStart < 0)
				{
	                int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
	                
	                switch(audioCodec)
	                {
	                    case 1:
						{
	                    	streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
	                    	break;
						}
	                    case 2:
	                    {
	                    	streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
	                    	break;	                    	
	                    }
	                    case 10:
						{
	                        streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
	                    	break;
	                    }
	                    default:
	                    	break;
	                }
	                
	                if (packetizeAllStreamsAsTS)
	                	streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	            	
	            	chunk.setStreamMode(streamMode);

					packetizer.fillChunk(httpStreamerApplicationContext, index, indexItem, rendition, chunk, packets, -1, actualAudioCodecID, id3Frames, extendedId3Frames, encryptor, isAdaptiveMedia);
				}
				else
				{
					packetizer.fillChunk(httpStreamerApplicationContext, index, indexItem, rendition, chunk, packets, videoCodec, actualAudioCodecID, id3Frames, extendedId3Frames, encryptor, isAdaptiveMedia);
				}
			}
			catch (Exception e)
			{
	            WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 63 - 7), e);
	            if (chunk != null)
	            	chunk.setFillSuccessful(false);
			}
		}
    }

    /**
     * Reports the configured flag. The packetizer copies it only when it is first built.
     */
    public boolean isOnChunkStartResetCounter() {
        return onChunkStartResetCounter;
    }

    public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
        this.onChunkStartResetCounter = onChunkStartResetCounter;
    }
    	
    /**
     * Adds CEA-608 caption commands for this chunk's time range to the SEI messages of eligible
     * H.264 video frames, and strips existing CEA-608 data when configured to. Only the CEA-608
     * provider is used here. Packets are modified in place.
     */
    protected void insertCaptions(List<MediaReaderH264Packet> packets,  MediaReaderH264Chunk chunk)
    {
    	// SEI payload type for registered ITU-T T.35 user data
    	int seiPayloadType = 4;

        if(captionsDelegate == null)
        	return;
        
        if(cea608Provider == null)
        	return;
        
    	long chunkTimecodeStart = chunk.timecodeStart;
    	long chunkTimecodeStop = chunk.timecodeStart + chunk.timecodeDuration;
    	
    	TreeMap<Long, TimedTextCEA608> cea608Chunk = new TreeMap<Long, TimedTextCEA608>();
		// Caption sets are keyed by their start timecode. The TreeMap keeps them ordered, so
		// firstKey is always the next set due.
		TimedTextCEA608Set cea608Set = cea608Provider.getCEA608Data(captionLanguage, chunkTimecodeStart, chunkTimecodeStop);
		if(cea608Set != null)
			cea608Chunk.putAll(cea608Set.getCEA608TimedText());

		if(stripCea608Captions || !cea608Chunk.isEmpty())
		{
			// Shifts the last caption set earlier so its commands fit before the chunk ends.
			alignCaptionMap(packets, captionMaxCommandsPerFrame, cea608Chunk);
	
			int currentCommand = 0;
			TimedTextCEA608 currentCaptionSet = null;
			for (MediaReaderH264Packet qpkt : packets)
			{
				// Once no set is pending or in progress, the loop ends early unless captions are
				// being stripped from every frame.
				if(!stripCea608Captions && (currentCaptionSet == null && cea608Chunk.isEmpty()))
					break;
				
				AMFPacket packet = qpkt.getPacket();
				if (packet != null)
				{
					if (packet.getSize() < 2)
						continue;
					
					int type = packet.getType();
					int middleByte = packet.getSecondByte();
					// Only FLV video packets (type 9) with H.264 (codec 7) and a non-zero second
					// byte are touched.
					if (type == 9)
					{
						if (videoCodec == 7 && middleByte != 0x00)
						{
							int frameType = extractFrameType(packet);
							
							H264SEIMessages packetSeiMessages = H264SEIMessages.extractSEIMessages(packet, nalUnitLen);
							if(packetSeiMessages == null)
								continue;
							
							// Stripping happens before the frame type check, so it also applies to
							// frames that receive no new captions.
							if(stripCea608Captions)
								CEA608SEIMessageUtils.removeCEA608Captions(packetSeiMessages);
					        if (frameType != 3)
					        {
								long packetStartTimecode = packet.getAbsTimecode();
								
								// A set becomes current on the first eligible frame whose timecode
								// is strictly later than the set's key.
								if(currentCaptionSet == null && cea608Chunk.size() > 0)
								{
									Long firstTimecode = cea608Chunk.firstKey();
									if(packetStartTimecode > firstTimecode)
									{
										currentCaptionSet = cea608Chunk.remove(firstTimecode);
										currentCommand = 0;
									}
								}
					        	
					        	if(currentCaptionSet != null)
					        	{
					        		// Spreads a set over several frames. For example, 70 commands
					        		// with a cap of 31 are written as 31, 31 and 8 on three
					        		// consecutive eligible frames.
					        		int numCommands = currentCaptionSet.getCEA608Commands().length-currentCommand;
					        		if(numCommands > captionMaxCommandsPerFrame)
					        			numCommands = captionMaxCommandsPerFrame;
					        		byte[] seiBytes = buildSEICaptionBytes(currentCaptionSet.getCEA608Commands(), currentCommand, numCommands);
						            if(seiBytes != null)
					        		{
						            	currentCommand += numCommands;
						            	
						            	packetSeiMessages.setModified(true);
					        			packetSeiMessages.addMessage(new H264SEIMessage(seiPayloadType, seiBytes, 0, seiBytes.length));
					        		}
						            
						            // After the last command the set is released, so the next set
						            // can start on a following frame.
						            if(currentCommand >= currentCaptionSet.getCEA608Commands().length)
						            {
						            	currentCommand = 0;
						            	currentCaptionSet = null;
						            }
					        	}
					        }
					        
							// Messages are written back into the packet only when flagged as
							// modified.
							if(packetSeiMessages.isModified())
								packetSeiMessages.injectSEIMessages(packet, nalUnitLen);
						}
					}
				}
			}
		}
    }

	// moves the last caption set earlier so all its commands fit into the remaining frames of the chunk
	private final void alignCaptionMap(List<MediaReaderH264Packet> packets, int captionMaxCommandsPerFrame, TreeMap<Long, TimedTextCEA608> cea608Chunk)
	{
		// Works only on the last set. groupCount is the number of frames its commands need, for
		// example ceil(70 / 31) = 3.
		if(cea608Chunk.isEmpty())
			return;
		
		Long lastCaptionStart = cea608Chunk.lastKey();
		TimedTextCEA608 lastCaptionSet = cea608Chunk.get(lastCaptionStart);
		int groupCount = (int)Math.ceil((1d*lastCaptionSet.getCEA608Commands().length)/captionMaxCommandsPerFrame);
		
		long startTimecode = lastCaptionStart;
		int count = packets.size();
		// Walks packets from the end and counts frames that insertCaptions would caption. The
		// timecode of the frame where the count reaches zero becomes the new start.
		while(--count >= 0)
		{
			AMFPacket packet = packets.get(count).getPacket();
			if (packet.getSize() >= 2)
			{
				int type = packet.getType();
				int middleByte = packet.getSecondByte();
				if (packet != null && type == 9 && videoCodec == 7 && middleByte != 0x00 && extractFrameType(packet) != 3)
				{
					--groupCount;
				}
			}
			
			// If the chunk has too few eligible frames, the count never reaches zero and the set
			// keeps its original key.
			if(groupCount == 0)
			{
				startTimecode = packet.getAbsTimecode();
				break;
			}
		}

		// Moves the set only to an earlier time. Every set keyed from the new start up to and
		// including the old key is removed, and the last set is reinserted at the new start, so
		// the sets it overlaps are dropped.
		if(startTimecode < lastCaptionStart)
		{
			// Iterates over a copied sub-map's keys, so removing entries from cea608Chunk does not
			// disturb the iteration.
			Set<Long> removeIDs = (Set<Long>)(Set)TreeMapUtils.subMapCopy(cea608Chunk, startTimecode, true, lastCaptionStart, true).keySet();
			for(Long id : removeIDs)
				cea608Chunk.remove(id);
			cea608Chunk.put(startTimecode, lastCaptionSet);
		}
		
	}

	private final int extractFrameType(AMFPacket packet)
	{
		// Starts from the FLV frame type. For type 2 packets longer than 5 bytes it parses the
		// H.264 data after the 5-byte header to refine the type, using the inherited NAL length
		// size.
		int frameType = FLVUtils.getVideoFrameType(packet);
		if(frameType == 2 && packet.getSize() > 5)
		{
		    byte[] sliceFrameBytes = packet.getData();
		    int offset = 5;
		    frameType = H264Utils.extractFrameType(sliceFrameBytes, offset, sliceFrameBytes.length - offset, nalUnitLen);
		}
		
		return frameType;
	}

	private final byte[] buildSEICaptionBytes(CEA608Command[] captions, int captionStart, int captionCount)
	{
		int cindex = 0;
		// Length is the start code, 3 header bytes, 3 bytes per command and 1 trailing byte. For
		// example, 2 commands give start code + 10.
		byte[] seiBytes = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + captionCount*3 + 1];
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, seiBytes, cindex, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		cindex += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		seiBytes[cindex++] = (byte)0x03;
		// The command count shares its byte with the top two flag bits, so it must stay within
		// 0..31.
		seiBytes[cindex++] = (byte)(0xC0 | captionCount);
		seiBytes[cindex++] = (byte) 0xFF;
		for(int ccount=0; ccount<captionCount; ccount++)
		{
			// Each command becomes 0xFC followed by its high and low byte, each passed through
			// calcParity. For example, command 0x1420 yields 0x14 and 0x20 before parity.
			seiBytes[cindex++] = (byte) 0xFC;
			seiBytes[cindex++] = ClosedCaptionCEA608Utils.calcParity((byte)((captions[captionStart+ccount].command >> 8) & 0xFF));
			seiBytes[cindex++] = ClosedCaptionCEA608Utils.calcParity((byte)(captions[captionStart+ccount].command & 0xFF));
		}
		seiBytes[cindex++] = (byte) 0xFF;

		return seiBytes;
	}

	
}
