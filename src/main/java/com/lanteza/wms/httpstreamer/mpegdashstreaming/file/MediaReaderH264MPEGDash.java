/*
 * Turns an MP4 file with H.264 or H.265 video and AAC or other audio into MPEG-DASH segments,
 * working in two stages. indexFile reads the moov track atoms to fill the index item with codec,
 * bitrate and size details, then cuts the timeline into numbered chunk items at key frames, or at
 * fixed intervals when there are none. fillChunkFromFile later takes one such item, reads its
 * packets through the inherited reader, and optionally CENC-encrypts them. For chunk index -1 it
 * writes an init segment (ftyp and moov); for any other index it writes a media segment (styp,
 * sidx, moof and mdat). Both stages hold the inherited lock, and settings are read once, on the
 * first indexFile call.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reader that plugs the inherited H.264 file cursor into the DASH index and chunk pipeline. The
 * chunking settings live in fields, so every chunk built by this instance uses the values that
 * were in place when the file was indexed.
 */
public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash {

	/**
	 * Slack in milliseconds taken off chunkDurationMs, so a key frame slightly early still closes
	 * a chunk. With the defaults, a chunk closes at the first key frame at least 9850 ms after its
	 * start.
	 */
	private int chunkDurationMargin = 150;
	/**
	 * Target chunk length in milliseconds. Key-frame chunking treats it as a lower bound less the
	 * margin; the fixed-interval chunking in indexFile uses it as the exact step.
	 */
	private int chunkDurationMs = 10000;
	/**
	 * Largest gap in milliseconds between a requested play start and a key frame for that key
	 * frame to be taken as the first chunk's start.
	 */
	private int keyFrameToleranceMs = 500;
	/**
	 * True while the settings are still unread. loadSettings clears it, so the properties are read
	 * only once per instance.
	 */
	private boolean settingsLoaded = true;

	/**
	 * The cursor type is set ahead of the base open, so it is in place while the file is opened.
	 */
	@Override
	public void open(String path, String extension)
	{
		setCursorType(0);
		super.open(path, extension);
	}

	/**
	 * Reads each setting from the application's properties and then from the server's HTTP
	 * streamer properties. The first value becomes the default for the second read, so a server
	 * value wins when it is present, and the field value stays when neither is set.
	 */
	private final void loadSettings(HTTPStreamerMPEGDashIndexItem item)
	{
		// Returns early after the first run, because settingsLoaded is cleared at the end.
		if (!settingsLoaded)
			return;
		
		// With no application context, all fields keep their defaults, but the flag is still
		// cleared below, so no later call retries.
		IHTTPStreamerApplicationContext httpCtx = item.getIndex().getApplicationContext();
		if (httpCtx != null)
		{
			WMSProperties props = httpCtx.getProperties();
			WMSProperties serverProps = httpCtx.getAppInstance().getHTTPStreamerProperties();
			
			chunkDurationMargin = props.getPropertyInt(JSON.endsWith("",26), chunkDurationMargin);
			chunkDurationMargin = serverProps.getPropertyInt(JSON.endsWith("",8), chunkDurationMargin);

			keyFrameToleranceMs = serverProps.getPropertyInt(Base64.getChars(435,""), keyFrameToleranceMs);
			
			chunkDurationMs = props.getPropertyInt(Base64.getChars(216,""), chunkDurationMs);
			chunkDurationMs = serverProps.getPropertyInt(JSON.endsWith("",6), chunkDurationMs);
			
			// optimizeFileReads goes through four reads in a row under two pairs of keys. Each
			// read defaults to the previous result, so the last key that is present wins.
			super.optimizeFileReads = props.getPropertyBoolean(JSON.endsWith("",-37), super.optimizeFileReads);
			super.optimizeFileReads = serverProps.getPropertyBoolean(Base64.getChars(6,""), super.optimizeFileReads);
			super.optimizeFileReads = props.getPropertyBoolean(JSON.endsWith("",17), super.optimizeFileReads);
			super.optimizeFileReads = serverProps.getPropertyBoolean(Base64.getChars(28,""), super.optimizeFileReads);
			
			super.optimizeFileReadsBufferSize = props.getPropertyInt(JSON.endsWith("",6), super.optimizeFileReadsBufferSize);
			super.optimizeFileReadsBufferSize = serverProps.getPropertyInt(JSON.endsWith("",6), super.optimizeFileReadsBufferSize);
		}
		
		// Cleared even when httpCtx was null, so the settings are never read again for this
		// instance.
		settingsLoaded = false;	
	}
	
	/**
	 * Turns on console tracing of the key frames and chunk boundaries while indexing.
	 */
	boolean debugLog = false;
	/**
	 * Fills the index item with stream details and a list of chunk items. With video key frames,
	 * each chunk starts on a key frame; without them, the timeline is cut into fixed steps. Any
	 * exception is logged, and the item may then be left only partly filled.
	 */
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem item)
	{
		loadSettings(item);
		// Holds the lock shared with fillChunkFromFile, so the container and cursor are not used
		// by two callers at once.
		synchronized(lock) 
		{
			try
			{
				QTAtommoov moov = container.getMoovAtom();
				// Either track may be null; every later use checks for that, and a file with no
				// video track goes to the fixed-interval chunking.
				QTAtomtrak trakAudio = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak trakVideo = moov.getVideoTrack(trackIndexVideo);
				
				// load audio info
				
				int audioBitrate = 0;
				int videoBitrate = 0;
				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				// Default MIME type, kept whenever there is a video track; audio-only files get
				// one of two other values below.
				String mimeType = Base64.getChars(-38,"");

				if (trakAudio != null)
				{
					// Stays 48000 unless the AAC codec config gives a sample rate.
					int sampleRate = 48000;
					long timeScaleAudio = trakAudio.getMdiaAtom().getTimescale();
					double audioDuration = ((double) trakAudio.getMdiaAtom().getDuration() / (double)timeScaleAudio);
					long audioFileSize = cursor.audioGetTotalTrackSize();
					if (audioDuration >= 0)
					{
						// Bitrate is the track's total byte size in bits over its length in
						// seconds. For example, 1,250,000 bytes over 10 s gives 1,250,000 × 8 / 10
						// = 1,000,000 bits per second.
						audioBitrate = (int) Math.round((audioFileSize * 8) / audioDuration);
						item.setBitrateAudio(audioBitrate);
					}

					item.setAudioLang(trakAudio.getLanguageStr());
					// Kept in the inherited field for later use by the reader.
					isPlayReadyEncryptedAudio = trakAudio.isPlayReadySampleInfo();
					
					QTAtomstbl stblAtom = trakAudio == null ? null : trakAudio.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						MediaCodecInfoAudio codecInfoAudio = item.getCodecInfoAudio();
						extractCodecInfoAudio(trakAudio, codecInfoAudio);
						
						ESDSData esdsData = stblAtom.getESDSData();
						if (esdsData != null)
						{
							byte[] dataCodecConfig = esdsData.getSpecData();
							if (dataCodecConfig != null)
							{
								codecInfoAudio.setCodecConfig(dataCodecConfig);
								// Only AAC config is decoded further; other audio codecs keep only
								// the raw config bytes and what extractCodecInfoAudio filled in.
								if (audioCodec == 10) // AAC
								{
									// get audio sample rate
									AACFrame frame = AACUtils.decodeAACCodecConfig(dataCodecConfig, 0);
									if (frame != null)
									{
										codecInfoAudio.setAudioObjectType(frame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
										codecInfoAudio.setAudioChannels(frame.getChannels());

										sampleRate = frame.getSampleRate();
										codecInfoAudio.setAudioSampleFrequency(sampleRate);
									}
								}
							}
						}
						
						// Builds the codecs string from the filled codec info, and logs it with
						// the codec name and details.
						String sCodecString = MPEGDashUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(
								Base64.getChars(5,"")+stream.getContextStr()+JSON.endsWith("",143)+sCodecString+Base64.getChars(6,"")+FLVUtils.audioCodecToString(codecInfoAudio.getCodecId())+JSON.endsWith("",71)+codecInfoAudio.toString()); 
					}

					// The audio timescale comes from the media header, while the sample rate comes
					// from the AAC config, or the default.
					item.setTimescaleAudio(timeScaleAudio);
					item.setSampleRate(sampleRate);
				}
				
				if (trakVideo != null)
				{
					// Width and height are read from the sample table for every codec, but the
					// level, profile and codec info are filled only for codec ids 7 and 12 when
					// their config atom exists.
					QTAtomstbl stblAtom = trakVideo == null ? null : trakVideo.getMdiaAtom().getMinfAtom().getStblAtom();
					double frameRate = 48.0;
					long timeScaleVideo = trakVideo.getMdiaAtom().getTimescale();
					double videoDuration = ((double) trakVideo.getMdiaAtom().getDuration() / (double)timeScaleVideo);
					long videoFileSize = cursor.videoGetTotalTrackSize();
					if (videoDuration >= 0)
					{
						videoBitrate = (int) Math.round((double) videoFileSize * 8 / videoDuration);
						item.setBitrateVideo(videoBitrate);
					}
					isPlayReadyEncryptedVideo = trakVideo.isPlayReadySampleInfo();

					if (stblAtom != null)
					{
						// These values may stay -1; each is copied to the item only when it is
						// positive.
						width = stblAtom.getFrameWidth();
						height = stblAtom.getFrameHeight();
						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();

						switch(videoCodec)
						{
							case 7: // H.264
								AVCCData avccData = stblAtom.getAVCCData();
								if (avccData != null)
								{
									avcLevel = avccData.getLevel();
									avcProfile = avccData.getProfile();
									byte[] codecBytes = avccData.getCodecSpecificBytes();
									MediaCodecInfoVideo codecInfoVideo = item.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(avccData.getLevel());
									codecInfoVideo.setVideoProfile(avccData.getProfile());
									codecInfoVideo.setVideoWidth(width);
									codecInfoVideo.setVideoHeight(height);
									codecInfoVideo.setDisplayWidth(displayWidth);
									codecInfoVideo.setDisplayHeight(displayHeight);
									codecInfoVideo.setFrameRate(stblAtom.getFrameRate());

									// The measured frame rate (sample count over duration in
									// seconds) replaces the sample table's rate when it is
									// positive. For example, 2500 samples over 100 s give 25.0.
									frameRate = stblAtom.getSampleCount() / videoDuration;
									if (frameRate > 0)
										codecInfoVideo.setFrameRate(frameRate);
									
									if (codecBytes != null)
										codecInfoVideo.setCodecConfig(codecBytes);
									
									String sCodecString = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo,1);
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(
											Base64.getChars(837,"")+stream.getContextStr()+Base64.getChars(59,"")+sCodecString+JSON.endsWith("",1591)+codecInfoVideo.toString()); 
								}
								break;
								
							case 12: // H.265
								HVCCData hvccData = stblAtom.getHVCCData();
								if (hvccData != null)
								{
									// The H.265 profile and level go into the same local variables
									// as for H.264, so the item reports them in the same way.
									avcLevel = hvccData.getLevel();
									avcProfile = hvccData.getProfile();
									byte[] codecBytes = hvccData.getCodecSpecificBytes();
									MediaCodecInfoVideo codecInfoVideo = item.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(hvccData.getLevel());
									codecInfoVideo.setVideoProfile(hvccData.getProfile());
									codecInfoVideo.setVideoWidth(width);
									codecInfoVideo.setVideoHeight(height);
									codecInfoVideo.setDisplayWidth(displayWidth);
									codecInfoVideo.setDisplayHeight(displayHeight);
									codecInfoVideo.setFrameRate(stblAtom.getFrameRate());

									frameRate = stblAtom.getSampleCount() / videoDuration;
									if (frameRate > 0)
										codecInfoVideo.setFrameRate(frameRate);
									
									if (codecBytes != null)
										codecInfoVideo.setCodecConfig(codecBytes);

									String sCodecString = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo,1);
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(
											Base64.getChars(5,"")+stream.getContextStr()+Base64.getChars(-73,"")+sCodecString+Base64.getChars(2989,"")+codecInfoVideo.toString()); 
								}
								break;
						}
					}
					
					// video timecodes are written in a 90000 timescale
					item.setTimescaleVideo((long)90000);
					// Stays 48.0 unless a codec branch above worked out a positive rate, or, when
					// the rate was not positive, took its value.
					item.setFrameRate(frameRate);
				}
				else
				{
					// An audio-only file picks its MIME type by audio codec id: id 2 gets one
					// value, any other id the other.
					if (this.audioCodec == 2)
						mimeType = Base64.getChars(-64,"");
					else
						mimeType = Base64.getChars(102,"");
				}
				
				// duration is the inherited file duration in milliseconds; it also caps the end of
				// every chunk item below.
				item.setDuration(duration);
				// The total bitrate is the sum of both tracks; a missing track adds 0.
				item.setCalculatedBitrate(audioBitrate + videoBitrate);
				item.setBitrate(audioBitrate + videoBitrate);
				if (width > 0)
					item.setWidth(width);
				if (height > 0)
					item.setHeight(height);
				if (displayWidth > 0)
					item.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					item.setDisplayHeight(displayHeight);
				if (avcLevel > 0)
					item.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					item.setAvcProfile(avcProfile);
				
				item.setMimeType(mimeType);
				
				// A play start and a play duration of 0 or less mean the whole file from the
				// beginning.
				long playStart = item.getPlayStart();
				long playDuration = item.getPlayDuration();
				item.getPlaySeek();
				long endTimecode = duration;
				
				// Get the video key frames if there are any
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();

				// Warns for a video track with no key frames; such files fall through to the
				// fixed-interval chunking below.
				if (videoKeyFrameCount <= 0 && trakVideo != null)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).warn(
							JSON.endsWith("",2)+stream.getContextStr()+Base64.getChars(495,"")); 
				}
				
				// Key-frame chunking. Each item spans from one chosen key frame to the first later
				// key frame at least chunkDurationMs less chunkDurationMargin away. For example,
				// with key frames every 4000 ms and the defaults, items cover 0 to 12000 and 12000
				// to 24000, and so on, with the remainder up to the end.
				if (videoKeyFrameCount > 0)
				{
					// Acts as a flag: once it is 1, the play-start search is over.
					int emitStartTimecode = 0;
					// Cleared when the play window closes early and adds its own final item, so no
					// second final item is added after the loop.
					int addLastItem = 1;
					long startTimecode = 0;
					long startVideoSample = 0;
					long lastKeyFrameTimecode = 0;
					long lastKeyFrameSample = 0;
					
					int indexNumber = 0;
					long itemDuration = 0;
					long durationTotal = 0;
					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						// Get the sample for this keyframe
						long keyFrameSample = cursor.getVideoKeyFrameSample(i);
						// A negative sample is skipped and does not count toward any chunk.
						if (keyFrameSample < 0)
							continue;
						
						// Get the timecode for this keyframe
						long keyFrametimecode = cursor.videoSampleToTimecode(keyFrameSample);
						long keyFrameTimeMillis = cursor.videoTimecodeToTimeMillis(keyFrametimecode);
						
						// Picks the first chunk's start when a play start is set. For example,
						// with playStart 5000 and key frames at 4000 and 8000, 8000 is 3000 ms
						// away, which is outside the 500 ms tolerance, so the start is 4000. A key
						// frame at 5200 would have been used itself.
						if (emitStartTimecode == 0 && playStart > 0)
						{
							// wait for start timecode
							if (keyFrameTimeMillis < playStart)
							{
								// Held in milliseconds, despite the name, and compared with other
								// millisecond values.
								lastKeyFrameTimecode = keyFrameTimeMillis;
								lastKeyFrameSample = keyFrameSample; 
								continue;
							}
							
							if (Math.abs(keyFrameTimeMillis - playStart) < keyFrameToleranceMs)
							{
								startTimecode = keyFrameTimeMillis;
								startVideoSample = keyFrameSample; 
							}
							else
							{
								// If the very first key frame is already past playStart and
								// outside the tolerance, this falls back to the starting values of
								// 0.
								startTimecode = lastKeyFrameTimecode;
								startVideoSample = lastKeyFrameSample; 
							}
						}
						// Set on every pass. When playStart is 0, startTimecode and
						// startVideoSample keep their starting value of 0.
						emitStartTimecode = 1;
						
						// Ends indexing at the first key frame at or past the end of the play
						// window. The final item ends at the window end, capped at the file
						// duration, and its last sample is marked -2, not a real sample.
						if (playDuration > 0 && (keyFrameTimeMillis >= (playStart+playDuration)))
						{
							HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
							indexNumber++;
							indexItem.setIndex(indexNumber);
							indexItem.setStartTimecode(startTimecode);
							endTimecode = Math.min(playStart + playDuration, duration);
							indexItem.setStopTimecode(endTimecode);
							indexItem.setStartVideoSample(startVideoSample);
							
							indexItem.setLastVideoSample(-2);
							item.addIndexItem(indexItem);
							addLastItem = 0;
							break;
						}
						
						if (debugLog) System.out.println(Base64.getChars(-22,"")+keyFrameTimeMillis+JSON.endsWith("",1323)+i+Base64.getChars(259,""));

						// Closes a chunk once the gap since the chunk start reaches the target
						// less the margin. The closing key frame then becomes the next chunk's
						// start, so items join with no gap or overlap.
						if ((keyFrameTimeMillis - startTimecode) >= (chunkDurationMs-chunkDurationMargin))
						{
							HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
							indexNumber++;
							indexItem.setIndex(indexNumber);
							indexItem.setStartTimecode(startTimecode);
							indexItem.setStopTimecode(keyFrameTimeMillis);
							indexItem.setStartVideoSample(startVideoSample);
							indexItem.setLastVideoSample(keyFrameSample);
							item.addIndexItem(indexItem);
							
							if (debugLog) 
							{
								itemDuration = (keyFrameTimeMillis-startTimecode);
								durationTotal += itemDuration;
								System.out.println(JSON.endsWith("",5)+indexNumber+JSON.endsWith("",117)+startTimecode+Base64.getChars(108,"")+keyFrameTimeMillis+JSON.endsWith("",165)+itemDuration+Base64.getChars(-7,"")+startVideoSample+JSON.endsWith("",1653)+keyFrameSample);
							}
							
							startTimecode = keyFrameTimeMillis;
							startVideoSample = keyFrameSample; 
						}
					}
					
					// Adds the remainder after the last chunk boundary as a final item, ending at
					// the play window end or at the file end. Its last sample is marked -1.
					if (addLastItem != 0 && videoKeyFrameCount > 0)
					{
						HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						indexNumber++;
						indexItem.setIndex(indexNumber);
						indexItem.setStartTimecode(startTimecode);
						// at end of file we need to set playEnd 
						if (playDuration > 0)
							endTimecode = Math.min(playStart + playDuration, duration);
						else
							endTimecode = duration;

						indexItem.setStopTimecode(endTimecode);
						indexItem.setStartVideoSample(startVideoSample);
						indexItem.setLastVideoSample(-1);
						item.addIndexItem(indexItem);
						if (debugLog)
						{
							itemDuration = (duration-startTimecode);
							durationTotal += itemDuration;
							System.out.println(JSON.endsWith("",46)+indexNumber+JSON.endsWith("",-9)+startTimecode+Base64.getChars(413,"")+duration+Base64.getChars(5,"")+itemDuration+Base64.getChars(1995,"")+startVideoSample+JSON.endsWith("",112));
						}
					}
					if (debugLog) System.out.println(JSON.endsWith("",-10)+duration+Base64.getChars(2,"")+durationTotal);
				}
				else
				{
					long startTimecode = 0;
					if (playStart > 0)
						startTimecode = playStart;
					
					int indexNumber = 0;
					long endTime = duration;
					if (playDuration > 0)
						endTime = Math.min(duration, playStart + playDuration);
					do
					{
						long actualChunkDuration = chunkDurationMs;
						// The last item is shortened so it ends exactly at endTime.
						if ((startTimecode+actualChunkDuration) > endTime)
							actualChunkDuration = endTime - startTimecode;

						// Stops when playStart is at or past endTime, so no empty or negative item
						// is added.
						if (actualChunkDuration <= 0)
							break;
						
						HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						indexNumber++;
						indexItem.setIndex(indexNumber);
						indexItem.setStartTimecode(startTimecode);
						indexItem.setStopTimecode(startTimecode + actualChunkDuration);
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						item.addIndexItem(indexItem);	
						startTimecode += actualChunkDuration;
					}while(startTimecode < endTime);
				}
				
				// Records the file's length and duration in seconds in the session (duration 1000
				// becomes 1.0) when the index has a session.
				IHTTPStreamerSession httpstreamerSession = item.getIndex().getHttpStreamerSession();
				if (httpstreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(), length, (double)duration / 1000.0);
					httpstreamerSession.putFileInfo(item.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.endsWith("",4), e);
			}
		}
	}
	
	/**
	 * With fileBytes left null, every call goes to fillChunkFromFile.
	 */
	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexFileItem, IHTTPStreamerMPEGDashIndexItem item, MPEGDashDashChunk chunk)
	{
		byte[] fileBytes = null;
		if (indexFileItem.getIndex() == null)
		{
		}
		
		if (fileBytes != null)
			fillChunkTranscode(indexFileItem, item, chunk);
		else
			fillChunkFromFile(indexFileItem, item, chunk);
			
	}
	
	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem indexFileItem, IHTTPStreamerMPEGDashIndexItem item, MPEGDashDashChunk chunk)
	{
	}
	
	/**
	 * Decoded AAC config, refreshed on every fillChunkFromFile call whose audio codec info holds
	 * AAC config bytes.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Last AAC sample rate seen, with -1 meaning none yet. Together with lastAudioSamples it
	 * persists across chunks, so audio timecodes can keep on from the previous chunk.
	 */
	private int lastAudioSampleRate = -1;
	/**
	 * Running audio sample position used to derive AAC timecodes from a sample count.
	 */
	private long lastAudioSamples = -1;
	/**
	 * Turns on console tracing of the AAC timecode drift.
	 */
	private boolean debugAudio = false;
	
	/**
	 * Builds one DASH segment into chunk's fragment list. It reads the item's packets, converts
	 * their timecodes to track timescales, optionally encrypts them, and then writes either the
	 * init boxes (chunk index -1) or styp, sidx, moof and mdat followed by the sample data. On an
	 * exception it logs the error and marks the chunk as failed.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem indexFileItem, IHTTPStreamerMPEGDashIndexItem item, MPEGDashDashChunk chunk)
	{
		synchronized(lock) 
		{
			try
			{
				ICencEncryptor cencEncryptor = null;
				CencInfo cencInfo = item.getEncInfo();
				if (cencInfo != null)
					cencEncryptor = CencEncryptorFactory.createEncryptor(cencInfo);
				// Encryption needs valid CENC info and an encryptor. Note that the packet loops
				// test cencEncryptor alone, while the box flags and PSSH writing test cencEnabled.
				Boolean cencEnabled = (cencInfo != null && cencInfo.isValid() && cencEncryptor != null);
				
				MediaCodecInfoAudio codecInfoAudio = indexFileItem.codecInfoAudio;
				MediaCodecInfoVideo codecInfoVideo = indexFileItem.codecInfoVideo;
				// Index numbers start at 1 in indexFile, so the chunk whose index equals the item
				// count is the last one.
				boolean isLastChunk = indexFileItem.items.size() == chunk.getChunkIndex();
				// The whole file's duration in milliseconds, scaled later into the mehd duration
				// of the init segment.
				long fullChunkDuration = indexFileItem.getDuration();
			    long mehdDuration = 0;
				
				IHTTPStreamerSession httpstreamerSession = null;
				IHTTPStreamerMPEGDashIndex index = indexFileItem.getIndex();
				if (index != null)
					httpstreamerSession = index.getHttpStreamerSession();
				
				MediaReaderH264Chunk h264Chunk = new MediaReaderH264Chunk();
				h264Chunk.timecodeStart = h264Chunk.startTimecode = item.getStartTimecode();
				h264Chunk.timecodeDuration =  item.getStopTimecode()-h264Chunk.timecodeStart;
				// Casts to the H.264 index item type that indexFile creates; the sample bounds can
				// be -1 or -2 markers, not real samples.
				h264Chunk.sampleVideoStart = h264Chunk.startSample = ((HTTPStreamerMPEGDashIndexItemH264)item).getStartVideoSample();
				h264Chunk.sampleVideoStop = h264Chunk.endSample = ((HTTPStreamerMPEGDashIndexItemH264)item).getLastVideoSample();
				h264Chunk.chunkDurationTarget = chunkDurationMs;
				
				h264Chunk.startTimecode = h264Chunk.timecodeStart;
				h264Chunk.endTimecode = item.getStopTimecode();
				h264Chunk.startSample = h264Chunk.sampleVideoStart;
				h264Chunk.endSample = h264Chunk.sampleVideoStop;
				
				long chunkIndex = chunk.getChunkIndex();
				int chunkType = chunk.getChunkType();
				
				// Maps the chunk type onto which tracks the reader pulls: 0 both, 1 video only, 2
				// audio only. Any other value leaves the reader's defaults.
				switch(chunkType)
				{
					case 0: // audio and video
						h264Chunk.includeVideo = true;
						h264Chunk.includeAudio = true;
						break;
					case 1: // video only
						h264Chunk.includeVideo = true;
						h264Chunk.includeAudio = false;
						break;
					case 2: // audio only
						h264Chunk.includeVideo = false;
						h264Chunk.includeAudio = true;
						break;
				}

				h264Chunk.includeData = false;
				
				// fill the actual chunk data
				fillChunk(httpstreamerSession, h264Chunk);
				
				// A failed read marks the chunk, but the segment is still built from whatever
				// packets were read.
				if (!h264Chunk.successful)
				{
					chunk.setFillSuccessful(false);
				}
				
				HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
				HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();
				
				long lastVideoPacketTimecode = -1;
				long videoFrameDuration = -1;
				long lastAudioPacketTimecode = -1;
				long audioFrameDuration = -1;

		        // Video timecodes use a 90 kHz clock, matching the timescale set in indexFile. The
		        // track timescale is the same value, so the scaling between the two below leaves
		        // numbers unchanged.
		        long videoTimescale = 90000L;
				long videoTrackTimescale = videoTimescale;
				// Stays 90000 when there is no audio codec info; otherwise it becomes the audio
				// sample rate.
				long audioTimescale = videoTimescale;

				int audioSampleCount = 0;
				int videoSampleCount = 0;
				int keyFrameCount = 0;
				int audioCodecId = -1;
				
				if (codecInfoAudio != null)
				{
					audioTimescale = codecInfoAudio.getAudioSampleFrequency();
					byte[] dataCodecConfig = codecInfoAudio.getCodecConfig();
					if (dataCodecConfig != null)
					{
						audioCodecId = codecInfoAudio.getCodecId();
						if (audioCodecId == 10) // AAC
						{
							aacFrame = AACUtils.decodeAACCodecConfig(dataCodecConfig, 0);
						}
					}
				}
				
				List audioSubSampleInfo = new ArrayList();
				List videoSubSampleInfo = new ArrayList();
				
				// Packet timecodes are in milliseconds. For example, 1000 ms becomes 90000 on the
				// video clock and, at 48000 Hz, 48000 on the audio clock.
				for(MediaReaderH264Packet pkt : (List<MediaReaderH264Packet>)(List)h264Chunk.packets)
				{
					int type = pkt.getPacketType();
					
					AMFPacket amfPacket = pkt.getPacket();
					
					int inputlen = amfPacket.getSize();
			        byte[] inputbuf = amfPacket.getData();
			        int offsetZero = 0;
			        
					long packetTimecode = amfPacket.getAbsTimecode();
					long packetTimecodeVideo = packetTimecode * videoTimescale / (long)1000;
					long packetTimecodeVideoTrack = packetTimecode * videoTrackTimescale / (long)1000;
					long packetTimecodeAudio = packetTimecode * audioTimescale / (long)1000;

					// Audio (AAC)
					if (type == 8 && FLVUtils.getAudioCodec(amfPacket) == 10 && !FLVUtils.isAudioCodecConfig(amfPacket))
					{
						if (aacFrame != null)
						{
							if (lastAudioSampleRate != -1 && lastAudioSampleRate == aacFrame.getSampleRate())
							{
								long currentSamplePos = lastAudioSamples + aacFrame.getSampleCount();
								long lastAudioTime = Math.round(((double)currentSamplePos*1000.0)/(double)lastAudioSampleRate);
								int drift = (int)Math.abs(lastAudioTime - packetTimecodeVideo);
								if (debugAudio) System.out.println(Base64.getChars(285,"")+drift+JSON.endsWith("",4)+lastAudioTime+""+packetTimecodeVideo+""+lastAudioSampleRate);
								if (drift <= 1)
								{
									packetTimecodeAudio = Math.round((currentSamplePos * audioTimescale) / (double)lastAudioSampleRate);
									lastAudioSamples = currentSamplePos;
								}
								else
								{
									lastAudioSamples = Math.round((double)(lastAudioSampleRate * packetTimecodeVideo) / 1000.0);							
									if (debugAudio) System.out.println(Base64.getChars(108,"")+lastAudioSamples);
								}
							}
							else
							{
								// The first AAC frame, or a rate change, starts the running
								// position from the packet's time; this packet keeps its plain
								// converted timecode.
								lastAudioSampleRate = aacFrame.getSampleRate();
								lastAudioSamples = Math.round((double)(lastAudioSampleRate * packetTimecodeVideo) / 1000.0);
							}
						}
					}
					
					// Video
					if (type == 9)
					{
						if (chunkType == IMPEGDashConstants.CHUNK_TYPE_MEDIA || chunkType == IMPEGDashConstants.CHUNK_TYPE_VIDEO)
						{
							// skip codec config packets
							if (!FLVUtils.isVideoCodecConfig(amfPacket))
							{
								// Skips the five-byte FLV video tag header, so only the
								// length-prefixed NAL units go into the sample.
								int vPktOffset = 5;
								
								// The composition offset goes from milliseconds to 90 kHz units:
								// 40 ms becomes 40 × 90000 / 1000 = 3600.
								int ctsOffset =  FLVUtils.getVideoTimecodeOffset(amfPacket) * (int) videoTimescale / 1000;
								int videoFrameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
								
								PacketFragmentList fragmentListVideo = new PacketFragmentList();
								if (cencEncryptor != null)
								{
									MPEGDashSampleAuxiliaryData cencAuxData = new MPEGDashSampleAuxiliaryData();
									
									cencAuxData.iv = cencEncryptor.startEncryption();
									
									// The width of the NAL length prefix comes from the inherited
									// reader and must match the stream, or the walk below reads
									// wrong lengths.
									int nalSizeLength = super.nalUnitLen;
									int encryptBlockSize = cencEncryptor.getBlockSize();
									// Bytes at the start of each slice NAL unit, length prefix
									// included, that are always left in the clear.
									int clearHeaderSize = 12;
									
									// loop through all the NALUs, encrypting what can be encrypted
									while(vPktOffset < inputlen)
									{
										// A truncated length prefix at the end ends the walk;
										// those trailing bytes get no subsample entry and no
										// fragment.
										if (vPktOffset + nalSizeLength > inputlen)
											break;
										
										int nalUnitLen = BufferUtils.byteArrayToInt(inputbuf, vPktOffset, nalSizeLength);
										MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSampleInfo = cencAuxData.new MPEGDashSubSample();
										// A zero or overrunning length ends the walk with one
										// clear subsample covering the rest. No fragment is added
										// for those bytes, so they are left out of the sample
										// data.
										if ((nalUnitLen > 0) && (vPktOffset + nalSizeLength + nalUnitLen) <= inputlen)
										{
											// The low five bits of the first NAL byte give the
											// H.264 NAL type; only types 1 and 5, the coded
											// slices, are encrypted.
											int nalUnitType = ((int)inputbuf[vPktOffset + nalSizeLength]) & 0x1F;
											switch (nalUnitType)
											{
												case 0x01:
												case 0x05:
													// the NALU is only encrypted if it is larger than the clear header plus one block
													if ((nalSizeLength + nalUnitLen) <= (clearHeaderSize + encryptBlockSize))
													{
														// too small, don't encrypt the NALU
														subSampleInfo.encryptedDataSize = 0;
														subSampleInfo.clearDataSize = nalSizeLength + nalUnitLen;
														
														// copy the sizes and data
														PacketFragment dataFrag = new PacketFragment(inputbuf, vPktOffset, subSampleInfo.clearDataSize);
														fragmentListVideo.addPacketFragment(dataFrag);
														vPktOffset += subSampleInfo.clearDataSize;
													}
													else
													{													
														// encrypt whole blocks, leave the rest in the clear
														subSampleInfo.encryptedDataSize = (((nalSizeLength+nalUnitLen)-clearHeaderSize) / encryptBlockSize) * encryptBlockSize;
														subSampleInfo.clearDataSize = (nalSizeLength+nalUnitLen) - subSampleInfo.encryptedDataSize;
														
														// save the unencrypted data
														PacketFragment dataFrag = new PacketFragment(inputbuf, vPktOffset, subSampleInfo.clearDataSize);
														fragmentListVideo.addPacketFragment(dataFrag);
														vPktOffset += subSampleInfo.clearDataSize;
														
														// save the encrypted data
														byte[] encryptedData = cencEncryptor.encryptData(inputbuf, vPktOffset, subSampleInfo.encryptedDataSize);
														// The encrypted bytes are a new array from the
														// encryptor, so the fragment points there and not
														// into inputbuf.
														dataFrag = new PacketFragment(encryptedData, 0, subSampleInfo.encryptedDataSize);
														fragmentListVideo.addPacketFragment(dataFrag);
														vPktOffset += subSampleInfo.encryptedDataSize;
													}
													break;
												default:
													// copy the sizes and data
													subSampleInfo.encryptedDataSize = 0;
													subSampleInfo.clearDataSize = nalSizeLength + nalUnitLen;
													PacketFragment dataFrag = new PacketFragment(inputbuf, vPktOffset, subSampleInfo.clearDataSize);
													fragmentListVideo.addPacketFragment(dataFrag);
													vPktOffset += subSampleInfo.clearDataSize;
													break;
											}
										}
										else
										{
											// invalid NAL unit length, the rest of the packet stays in the clear
											subSampleInfo.encryptedDataSize = 0;
											subSampleInfo.clearDataSize = inputlen - vPktOffset;
											cencAuxData.subSamples.add(subSampleInfo);
											break;
										}
										cencAuxData.subSamples.add(subSampleInfo);
									}
									
									// One auxiliary entry per video sample, in sample order, with
									// its IV and subsamples.
									videoSubSampleInfo.add(cencAuxData);
								}
								else
								{
									PacketFragment dataFrag = new PacketFragment(inputbuf, vPktOffset, inputlen - vPktOffset);
									fragmentListVideo.addPacketFragment(dataFrag);
								}

								// Samples carry the 90 kHz timecode, the composition offset and
								// the frame type; frame type 1 counts as a key frame.
								MP4MediaPacket pktVideo = new MP4MediaPacket();
								pktVideo.setType(9);
								pktVideo.getFragmentList().addPacketFragments(fragmentListVideo);
								pktVideo.setTimecode(packetTimecodeVideoTrack);
								pktVideo.setCTTS(ctsOffset);
								pktVideo.setFrameType(videoFrameType);
								if (videoFrameType == 1)
									keyFrameCount++;
								
								videoFragment.frames.add(pktVideo);
								videoFragment.size += fragmentListVideo.size();
								if (videoFragment.startTime == -1)
									videoFragment.startTime = packetTimecodeVideoTrack;
								
								// determine the frame duration
								if (lastVideoPacketTimecode >= 0 && packetTimecodeVideoTrack > videoFrameDuration)
									videoFrameDuration = packetTimecodeVideoTrack - lastVideoPacketTimecode;
								
								lastVideoPacketTimecode = packetTimecodeVideoTrack;
								videoSampleCount++;
							}
						}
					}
					
					// Audio
					else if (type == 8 && (chunkType == IMPEGDashConstants.CHUNK_TYPE_MEDIA || chunkType == IMPEGDashConstants.CHUNK_TYPE_AUDIO))
					{
						if (!FLVUtils.isAudioCodecConfig(amfPacket))
						{
							// AAC packets carry a two-byte FLV audio header; codec ids 1 and 2
							// carry one byte, and both are removed.
							int dataOffset = 2;
							if (FLVUtils.getAudioCodec(amfPacket) == 2 || FLVUtils.getAudioCodec(amfPacket) == 1)
								dataOffset = 1;
							
							MP4MediaPacket pktAudio = new MP4MediaPacket();
							pktAudio.setType(8);
							pktAudio.setTimecode(packetTimecodeAudio);
							pktAudio.setFrameType(0);
							
							// Audio encryption covers the whole frame after the header, with no
							// subsamples, and records one auxiliary entry per frame.
							if (cencEncryptor != null)
							{
								MPEGDashSampleAuxiliaryData cencAuxData = new MPEGDashSampleAuxiliaryData();
								
								cencAuxData.iv = cencEncryptor.startEncryption();
								byte[] encryptedData = cencEncryptor.encryptData(inputbuf, dataOffset, inputlen - dataOffset);
								if (encryptedData != null)
									audioSubSampleInfo.add(cencAuxData);
								
								PacketFragment dataFrag = new PacketFragment(encryptedData, 0, encryptedData.length);
								pktAudio.getFragmentList().addPacketFragment(dataFrag);
							}
							else
							{
								// skip the 1 or 2 byte header
								PacketFragment dataFrag = new PacketFragment(inputbuf, dataOffset, inputlen - dataOffset);
								pktAudio.getFragmentList().addPacketFragment(dataFrag);
							}
							
							audioFragment.frames.add(pktAudio);
							audioFragment.size += pktAudio.getSize();
							
							if (audioFragment.startTime == -1)
								audioFragment.startTime = packetTimecodeAudio;
							
							// determine the frame duration
							if (lastAudioPacketTimecode >= 0 && packetTimecodeAudio > lastAudioPacketTimecode)
								audioFrameDuration = packetTimecodeAudio - lastAudioPacketTimecode;
							
							lastAudioPacketTimecode = packetTimecodeAudio;
							audioSampleCount++;
						}
					}
				}
				
				// Track ids are handed out in order here; the init and moof code below sets them
				// again by chunk type.
				int trackIndex = 1;
				MP4FragmentWriterMedia fragmentMediaAudio = null;
				MP4FragmentWriterMedia fragmentMediaVideo = null;
				MP4FragmentWriterContext fragmentContext = new MP4FragmentWriterContext();
				
				if ((chunkType == IMPEGDashConstants.CHUNK_TYPE_MEDIA || chunkType == IMPEGDashConstants.CHUNK_TYPE_VIDEO))
				{
					// Extends the last timecode by one frame so the duration covers the final
					// frame. For example, frames at 0, 3600 and 7200 give 7200 + 3600 - 0 = 10800.
					if (videoFrameDuration >= 0)
						lastVideoPacketTimecode += videoFrameDuration;

					videoFragment.duration = lastVideoPacketTimecode - videoFragment.startTime;
					
					fragmentMediaVideo = new MP4FragmentWriterMedia();
					fragmentMediaVideo.sampleAuxData = videoSubSampleInfo;
					fragmentMediaVideo.packets = videoFragment.frames;
					fragmentMediaVideo.writeUUID = false;
					fragmentMediaVideo.timescaleAdjust = 1;
					fragmentMediaVideo.timescale =videoTimescale;
					fragmentMediaVideo.sequenceNumber = (int)chunkIndex;
					fragmentMediaVideo.playReadySampleData = null;
					// Both timescales are 90000, so this equals the track duration.
					fragmentMediaVideo.duration = videoFragment.duration * videoTimescale / videoTrackTimescale;
					
					fragmentMediaVideo.trunFlags = 2821; 
					
					fragmentMediaVideo.startTimecode = videoFragment.startTime;
					fragmentMediaVideo.lastTimecode = lastVideoPacketTimecode;
					
					fragmentMediaVideo.trackId = trackIndex++;
					fragmentMediaVideo.trackType = 9;
					fragmentMediaVideo.trackCodec = this.videoCodec;
					fragmentMediaVideo.trackTimescale = videoTrackTimescale;
					fragmentMediaVideo.trackDuration = videoFragment.duration;
					fragmentMediaVideo.trackWidth = 0;
					fragmentMediaVideo.trackHeight = 0;
					fragmentMediaVideo.trackAVCCBytes = null;
					fragmentMediaVideo.trackHVCCBytes = null;
					
					fragmentMediaVideo.tfhdFlags = 58;
					// An extra tfhd flag bit is set only for encrypted output.
					if (cencEnabled)
						fragmentMediaVideo.tfhdFlags |= 0x20000;

					fragmentMediaVideo.tfhdSampleDescriptionIndex = 1;
					
					fragmentMediaVideo.tfhdDefaultSampleDuration = 0;
					fragmentMediaVideo.tfhdDefaultSampleSize = 0;
					fragmentMediaVideo.tfhdDefaultSampleFlags = 0;
										
					fragmentMediaVideo.mediaSize = videoFragment.size;
					fragmentMediaVideo.cencInfo = cencEnabled?cencInfo:null;
					
					// save the avcc bytes
					if (codecInfoVideo != null)
					{
						switch(videoCodec)
						{
							case 7: // H.264
								byte[] dataCodecConfigAVCC = codecInfoVideo.getCodecConfig();
								if (dataCodecConfigAVCC != null)
								{
									H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(dataCodecConfigAVCC, 0, dataCodecConfigAVCC.length);
									if (codecConfigParts != null)
									{
										RTPPacketCodecConfigInfo dataParams = new RTPPacketCodecConfigInfo();
										dataParams.sps = codecConfigParts.sps;
										dataParams.ppss = new ArrayList<byte[]>();
										dataParams.ppss.addAll(codecConfigParts.ppss);
												
										byte[] avccBytes = H264Utils.codecConfigInfoToAVCC(dataParams, codecConfigParts.profileLevel);
										if (avccBytes != null)
										{
											fragmentMediaVideo.trackAVCCBytes = avccBytes;
											
											// decode the AVCC
											H264CodecConfigInfo info = H264Utils.decodeAVCC(fragmentMediaVideo.trackAVCCBytes);
											if (info != null)
											{
												fragmentMediaVideo.trackWidth = info.getDisplayWidth();
												fragmentMediaVideo.trackHeight = info.getDisplayHeight();
											}
										}
									}
								}
								break;
								
							case 12: // H.265
								byte[] dataCodecConfigHVCC = codecInfoVideo.getCodecConfig();
								if (dataCodecConfigHVCC != null)
								{
									H265CodecConfigParts codecConfigParts = H265Utils.breakApartHVCC(dataCodecConfigHVCC, 0, dataCodecConfigHVCC.length);
									if (codecConfigParts != null)
									{
										RTPPacketCodecConfigInfo dataParams = new RTPPacketCodecConfigInfo();
										dataParams.vps = codecConfigParts.vps;
										dataParams.sps = codecConfigParts.sps;
										dataParams.ppss = new ArrayList<byte[]>();
										dataParams.ppss.addAll(codecConfigParts.ppss);
												
										byte[] avccBytes = H265Utils.codecConfigInfoToHVCC(dataParams);
										if (avccBytes != null)
										{
											fragmentMediaVideo.trackHVCCBytes = avccBytes;
											
											// decode the HVCC
											H265CodecConfigInfo info = H265Utils.decodeHVCC(fragmentMediaVideo.trackHVCCBytes);
											if (info != null)
											{
												fragmentMediaVideo.trackWidth = info.getDisplayWidth();
												fragmentMediaVideo.trackHeight = info.getDisplayHeight();
											}
										}
									}
								}
								break;
						}
					}
				}
				
				if ((chunkType == IMPEGDashConstants.CHUNK_TYPE_MEDIA || chunkType == IMPEGDashConstants.CHUNK_TYPE_AUDIO))
				{
					// The same one-frame extension as for video, in audio timescale units.
					if (audioFrameDuration >= 0)
						lastAudioPacketTimecode += audioFrameDuration;

					audioFragment.duration = lastAudioPacketTimecode - audioFragment.startTime;
					
					fragmentMediaAudio = new MP4FragmentWriterMedia();
					fragmentMediaAudio.sampleAuxData = audioSubSampleInfo;
					fragmentMediaAudio.packets = audioFragment.frames;
					fragmentMediaAudio.writeUUID = false;
					fragmentMediaAudio.timescaleAdjust = 1;
					fragmentMediaAudio.timescale = videoTimescale;
					fragmentMediaAudio.sequenceNumber = (int)chunkIndex;
					fragmentMediaAudio.playReadySampleData = null;
					
					// Converts the duration from the audio rate to 90 kHz: 480000 samples at 48000
					// Hz become 900000.
					fragmentMediaAudio.duration = audioFragment.duration * videoTimescale / audioTimescale;
					
					fragmentMediaAudio.trunFlags = 769; 
					
					fragmentMediaAudio.startTimecode = audioFragment.startTime;
					fragmentMediaAudio.lastTimecode = lastAudioPacketTimecode;
					
					fragmentMediaAudio.trackId = trackIndex++;
					fragmentMediaAudio.trackType = 8;
					
					// Falls back to codec id 10 (AAC) when no audio codec config was found.
					fragmentMediaAudio.trackCodec = audioCodecId != -1 ? audioCodecId : 10;
					fragmentMediaAudio.trackTimescale = audioTimescale;
					fragmentMediaAudio.trackDuration = audioFragment.duration;
					fragmentMediaAudio.trackWidth = 0;
					fragmentMediaAudio.trackHeight = 0;
					fragmentMediaAudio.trackAVCCBytes = null;
					fragmentMediaAudio.trackHVCCBytes = null;
					
					fragmentMediaAudio.tfhdFlags = 58;
					if (cencEnabled)
						fragmentMediaAudio.tfhdFlags |= 0x20000;

					fragmentMediaAudio.tfhdSampleDescriptionIndex = 1;
					
					fragmentMediaAudio.tfhdDefaultSampleDuration = 0;
					fragmentMediaAudio.tfhdDefaultSampleSize = 0;
					fragmentMediaAudio.tfhdDefaultSampleFlags = 0;
					
					fragmentMediaAudio.mediaSize = audioFragment.size;
					fragmentMediaAudio.cencInfo = cencEnabled?cencInfo:null;
					
					// set the audio info, rate and channels
					if (codecInfoAudio != null)
					{
						fragmentMediaAudio.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
						fragmentMediaAudio.trackAudioSampleRate = codecInfoAudio.getAudioSampleFrequency();

						byte[] dataCodecConfig = codecInfoAudio.getCodecConfig();
						if (dataCodecConfig != null)
							fragmentMediaAudio.trackAudioCodecConfigBytes = dataCodecConfig;
					}
				}
				
				// Chunk index -1 asks for the init segment; any other index gives a media segment.
				if (chunkIndex == -1)
				{
					// Build the init segment
					if (fragmentMediaAudio != null)
					{
						fragmentMediaAudio.majorBrand = JSON.endsWith("",26);
						fragmentMediaAudio.compatibleBrands = new String[4];
						// The first compatible brand depends on whether encryption is on, and the
						// second on the audio codec id (10 or 1, left null for others).
						fragmentMediaAudio.compatibleBrands[0] = cencEnabled?Base64.getChars(-5,""):Base64.getChars(3843,"");
						
						if (audioCodecId == 10)
							fragmentMediaAudio.compatibleBrands[1] =  JSON.endsWith("",171);
						else if (audioCodecId == 1)
							fragmentMediaAudio.compatibleBrands[1] =  Base64.getChars(525,"");
						fragmentMediaAudio.compatibleBrands[2] = Base64.getChars(-65,"");
						fragmentMediaAudio.compatibleBrands[3] = Base64.getChars(44,"");
						
						fragmentMediaAudio.componentName = Base64.getChars(16,"");
					}
					
					if (fragmentMediaVideo != null)
					{
						fragmentMediaVideo.majorBrand = Base64.getChars(1125,"");
						
						fragmentMediaVideo.compatibleBrands = new String[4];
						fragmentMediaVideo.compatibleBrands[0] = cencEnabled?JSON.endsWith("",285):JSON.endsWith("",43);
						fragmentMediaVideo.compatibleBrands[1] = JSON.endsWith("",731);
						fragmentMediaVideo.compatibleBrands[2] =  JSON.endsWith("",175);
						fragmentMediaVideo.compatibleBrands[3] =  JSON.endsWith("",3);
						fragmentMediaVideo.componentName = JSON.endsWith("",897);
					}
					
					int atomSize = 0;
					PacketFragmentList fragmentList = chunk.getFragments();
					List<MP4FragmentWriterMedia> mediaPackets = new ArrayList<MP4FragmentWriterMedia>();

					// Passed to the MVHD writer: 3 when both tracks are present, otherwise 2.
					int trackCount = 2;
					String compName = "";
					
					// Sets track ids (audio 1 and video 2 when both are present) and scales the
					// file duration into the mehd duration. For example, 60000 ms at 48000 Hz
					// gives 2,880,000. Note that chunk type 0 uses the audio rate when both tracks
					// are present.
					switch(chunkType)
					{
						case 0:
							// The buffer is sized up front from the same media objects, so every
							// box written below has to fit in atomSize.
							atomSize = MP4FragmentWriter.getDashInitFileSize(fragmentMediaAudio, fragmentMediaVideo, true);
							if (fragmentMediaVideo != null && fragmentMediaAudio != null)
							{
								fragmentMediaVideo.trackId = 2;
								fragmentMediaAudio.trackId = 1;
								trackCount = 3;
								mediaPackets.add(fragmentMediaVideo);
								mediaPackets.add(fragmentMediaAudio);
								mehdDuration = fullChunkDuration * audioTimescale / (long)1000;
							}
							else if (fragmentMediaVideo != null)
							{
								fragmentMediaVideo.trackId = 1;
								mediaPackets.add(fragmentMediaVideo);
								mehdDuration = fullChunkDuration * videoTrackTimescale / (long)1000;
							}
							else if (fragmentMediaAudio != null)
							{
								fragmentMediaAudio.trackId = 1;
								mediaPackets.add(fragmentMediaAudio);
								mehdDuration = fullChunkDuration * audioTimescale / (long)1000;
							}
							compName = Base64.getChars(177,"");
							break;
							
						case 2:
							if (fragmentMediaAudio != null)
							{
								atomSize = MP4FragmentWriter.getDashInitFileSize(fragmentMediaAudio, null, true);

								// Audio-only init segments replace the second compatible brand set
								// above.
								fragmentMediaAudio.compatibleBrands[1] = Base64.getChars(4,"");
								fragmentMediaAudio.trackId = 1;
								mediaPackets.add(fragmentMediaAudio);
							}
							mehdDuration = fullChunkDuration * audioTimescale / (long)1000;
							compName = JSON.endsWith("",5);
							
							break;
							
						case 1:
							if (fragmentMediaVideo != null)
							{
								atomSize = MP4FragmentWriter.getDashInitFileSize(null, fragmentMediaVideo, true);
								fragmentMediaVideo.trackId = 1;
								mediaPackets.add(fragmentMediaVideo);
							}
							mehdDuration = fullChunkDuration * videoTrackTimescale / (long)1000;
							compName = Base64.getChars(196,"");
							break;
					}
					
					if (fragmentMediaVideo == null && fragmentMediaAudio == null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(
								Base64.getChars(71,""));
					}
					else
					{
						byte[] inputbuf = new byte[atomSize];
						int offset = 0;
						
						MP4FragmentWriterMedia pktMedia = null;
						// Video is preferred as the source for the ftyp, mvhd and PSSH data; audio
						// is used only when there is no video.
						if (fragmentMediaVideo != null)
							pktMedia = fragmentMediaVideo;
						else
							pktMedia = fragmentMediaAudio;
						
						// write the FTYP
						offset = MP4FragmentWriter.writeAtomFTYP(inputbuf, offset, fragmentContext, pktMedia);
						
						// write the start of the MOOV
						offset = MP4FragmentWriter.writeStartMOOV(inputbuf, offset, fragmentContext);
						
						// write the MVHD
						offset = MP4FragmentWriter.writeAtomMVHD(inputbuf, offset, fragmentContext, pktMedia, trackCount); 
						
						if (cencEnabled)
						{
							// Writes one PSSH box per DRM entry in the CENC info.
							for(ICencDRMInfo drmInfo : (Collection<ICencDRMInfo>)(Collection)pktMedia.cencInfo.getDRMs().values())
							{
								offset = MP4FragmentWriter.writeAtomPSSH(inputbuf, offset, fragmentContext, pktMedia.cencInfo, drmInfo);
							}
						}
						
						// write the IODS
						offset = MP4FragmentWriter.writeAtomIODS(inputbuf, offset, fragmentContext, fragmentMediaAudio, fragmentMediaVideo);
						
						// write the MVEX
						offset = MP4FragmentWriter.writeStartMVEX(inputbuf, offset, fragmentContext);
						
						// MVEX gets one mehd and trex pair per track, each with the same mehd
						// duration.
						for(MP4FragmentWriterMedia media : mediaPackets)
						{
							// write the MEHD and TREX
							offset = MP4FragmentWriter.writeAtomMEHD(inputbuf, offset, fragmentContext, mehdDuration);
							offset = MP4FragmentWriter.writeAtomTREX(inputbuf, offset, fragmentContext, media);
						}
						offset = MP4FragmentWriter.writeStopMVEX(inputbuf, offset, fragmentContext);
						
						// Each track gets a full trak with sample tables left empty, because the
						// samples are carried in later moof fragments.
						for(MP4FragmentWriterMedia media : mediaPackets)
						{
							// write the TRAK
							offset = MP4FragmentWriter.writeStartTRAK(inputbuf, offset, fragmentContext);
							offset = MP4FragmentWriter.writeAtomTKHD(inputbuf, offset, fragmentContext, media);

							// write the MDIA
							offset = MP4FragmentWriter.writeStartMDIA(inputbuf, offset, fragmentContext);
							
							// write the MDHD
							offset = MP4FragmentWriter.writeAtomMDHD(inputbuf, offset, fragmentContext, media);
							
							// write the HDLR
							offset = MP4FragmentWriter.writeAtomHDLR(inputbuf, offset, fragmentContext, media);
							
							// write the MINF
							offset = MP4FragmentWriter.writeStartMINF(inputbuf, offset, fragmentContext);

							// write the VMHD or SMHD
							offset = MP4FragmentWriter.writeAtomVMHDSMHD(inputbuf, offset, fragmentContext, media);
							
							// write the DINF
							offset = MP4FragmentWriter.writeStartDINF(inputbuf, offset, fragmentContext);
							
							// write the DREF
							offset = MP4FragmentWriter.writeAtomDREF(inputbuf, offset, fragmentContext, media);
								
							// close the DINF
							offset = MP4FragmentWriter.writeStopDINF(inputbuf, offset, fragmentContext);
							
							// write the STBL
							offset = MP4FragmentWriter.writeStartSTBL(inputbuf, offset, fragmentContext);
							
							// write the STSD
							offset = MP4FragmentWriter.writeAtomSTSD(inputbuf, offset, fragmentContext, media);
								
							// write the empty STSZ atom
							offset = MP4FragmentWriter.writeAtomSTSZEmpty(inputbuf, offset, fragmentContext, media);
							
							// write the empty STSC atom
							offset = MP4FragmentWriter.writeAtomSTSCEmpty(inputbuf, offset, fragmentContext, media);
							
							// write the empty STTS atom
							offset = MP4FragmentWriter.writeAtomSTTSEmpty(inputbuf, offset, fragmentContext, media);
							
							// write the empty STCO atom
							offset = MP4FragmentWriter.writeAtomSTCOEmpty(inputbuf, offset, fragmentContext, media);
							
							// close the STBL
							offset = MP4FragmentWriter.writeStopSTBL(inputbuf, offset, fragmentContext);
							
							// close the MINF
							offset = MP4FragmentWriter.writeStopMINF(inputbuf, offset, fragmentContext);

							// close the MDIA
							offset = MP4FragmentWriter.writeStopMDIA(inputbuf, offset, fragmentContext);
							
							// close the TRAK
							offset = MP4FragmentWriter.writeStopTRAK(inputbuf, offset, fragmentContext);
						}
						
						offset = MP4FragmentWriter.writeStopMOOV(inputbuf, offset, fragmentContext);
						
						fragmentList.addPacketFragment(new PacketFragment(inputbuf, 0, inputbuf.length));
						
						// Converts the video duration from 90 kHz units back to milliseconds for
						// the log: 900000 becomes 10000.
						long duration1 = videoFragment.duration;
						if (duration1 > 0)
							duration1 = (duration1 * 1000L) / videoTimescale;
						
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info( 
								JSON.endsWith("",15)+stream.getContextStr()+JSON.endsWith("",4)+compName+JSON.endsWith("",4)+chunkIndex+Base64.getChars(875,"")+audioSampleCount + ""+videoSampleCount+ ""+ keyFrameCount+Base64.getChars(6,"")+duration1);
					}
					
				}
				else
				{
					// Build the MOOF
					if (fragmentMediaAudio != null)
					{
						fragmentMediaAudio.majorBrand = Base64.getChars(9,"");
						// Media segments get two compatible brands, or three for the last chunk.
						fragmentMediaAudio.compatibleBrands = new String[((isLastChunk)?3:2)];
						fragmentMediaAudio.compatibleBrands[0] = JSON.endsWith("",108);
						fragmentMediaAudio.compatibleBrands[1] =JSON.endsWith("",22);
						if (isLastChunk)
							fragmentMediaAudio.compatibleBrands[2] =JSON.endsWith("",3);
					}
					if (fragmentMediaVideo != null)
					{
						fragmentMediaVideo.majorBrand = Base64.getChars(5,"");
						fragmentMediaVideo.compatibleBrands = new String[((isLastChunk)?3:2)];
						fragmentMediaVideo.compatibleBrands[0] = JSON.endsWith("",-76);
						fragmentMediaVideo.compatibleBrands[1] = Base64.getChars(4,"");
						if (isLastChunk)
							fragmentMediaVideo.compatibleBrands[2] = Base64.getChars(57,"");
					}
									
					MP4FragmentWriterMedia pktMedia = null;
					PacketFragmentList fragmentList = chunk.getFragments();
					List<MP4FragmentWriterMedia> mediaPackets = new ArrayList<MP4FragmentWriterMedia>();
					
					switch(chunkType)
					{
						case 0:
							// Prefers video as the source for the mfhd sequence number and the
							// PSSH data, as in the init segment.
							pktMedia = fragmentMediaVideo != null ? fragmentMediaVideo : fragmentMediaAudio;
							if (fragmentMediaVideo != null && fragmentMediaAudio != null)
							{
								fragmentMediaVideo.trackId = 2;
								fragmentMediaAudio.trackId = 1;
								mediaPackets.add(fragmentMediaVideo);
								mediaPackets.add(fragmentMediaAudio);
							}
							else if (fragmentMediaVideo != null)
							{
								fragmentMediaVideo.trackId = 1;
								mediaPackets.add(fragmentMediaVideo);
							}
							else if (fragmentMediaAudio != null)
							{
								fragmentMediaAudio.trackId = 1;
								mediaPackets.add(fragmentMediaAudio);
							}
							break;
							
						case 2:
							pktMedia = fragmentMediaAudio;
							if (fragmentMediaAudio != null)
							{
								fragmentMediaAudio.trackId = 1;
								mediaPackets.add(fragmentMediaAudio);
							}
							
							break;
							
						case 1:
							pktMedia = fragmentMediaVideo;
							if (fragmentMediaVideo != null)
							{
								fragmentMediaVideo.trackId = 1;
								mediaPackets.add(fragmentMediaVideo);
							}
							break;
					}
					
					if (fragmentMediaVideo == null && fragmentMediaAudio == null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(
								Base64.getChars(495,""));
					}
					else
					{
						// make the starting STYP atom
						int sidxSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(fragmentMediaAudio, fragmentMediaVideo);
						int moofSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(fragmentMediaAudio, fragmentMediaVideo);
						
						byte[] inputbuf = new byte[sidxSize+moofSize];
						int offset = 0;

						offset = MP4FragmentWriter.writeAtomSTYP(inputbuf, offset, fragmentContext, fragmentMediaAudio, fragmentMediaVideo);
						offset = MP4FragmentWriter.writeAtomSIDX(inputbuf, offset, fragmentContext, fragmentMediaAudio, fragmentMediaVideo, moofSize);
						
						// Saved so SAIO can give the auxiliary data position relative to the moof
						// start.
						int moofOffset = offset;
						offset = MP4FragmentWriter.writeStartMOOF(inputbuf, offset, fragmentContext);
						offset = MP4FragmentWriter.writeAtomMFHD(inputbuf, offset, fragmentContext, pktMedia);

						if (cencEnabled)
						{
							for(ICencDRMInfo drmInfo : (Collection<ICencDRMInfo>)(Collection)pktMedia.cencInfo.getDRMs().values())
								offset = MP4FragmentWriter.writeAtomPSSH(inputbuf, offset, fragmentContext, pktMedia.cencInfo, drmInfo);
						}
						
						// write the TRAF and TRUN
						long relLoc = moofSize;
						for(MP4FragmentWriterMedia media : mediaPackets)
						{			
							offset = MP4FragmentWriter.writeStartTRAF(inputbuf, offset, fragmentContext);
							offset = MP4FragmentWriter.writeAtomTFHD(inputbuf, offset, fragmentContext, media);
							offset = MP4FragmentWriter.writeAtomTFDT(inputbuf, offset, fragmentContext, media);
							offset = MP4FragmentWriter.writeAtomTRUNDASH(inputbuf, offset, fragmentContext, media, relLoc);
							if (media.writeUUID)
								offset = MP4FragmentWriter.writeAtomUUID(inputbuf, offset, fragmentContext, media);
							if (cencEnabled)
							{
								offset = MP4FragmentWriter.writeAtomSAIZ(inputbuf, offset, fragmentContext, media);
								// Passes the offset just past the SAIO box, where SENC starts
								// next, so the auxiliary offset points into the SENC data.
								offset = MP4FragmentWriter.writeAtomSAIO(inputbuf, offset, fragmentContext, media, moofOffset, offset + MP4FragmentWriter.getSAIOSize(media));
								offset = MP4FragmentWriter.writeAtomSENC(inputbuf, offset, fragmentContext, media);
								if (media.cencInfo.getIsRotatingKeys())
								{
									offset = MP4FragmentWriter.writeAtomSBGP(inputbuf, offset, fragmentContext, media);
									offset = MP4FragmentWriter.writeAtomSGPD(inputbuf, offset, fragmentContext, media);
								}
							}
							offset = MP4FragmentWriter.writeStopTRAF(inputbuf, offset, fragmentContext);
							relLoc += media.mediaSize; // add mediadatasize to adjust the relative location of the next trun
						}
							
						// adjust the MOOF size
						offset = MP4FragmentWriter.writeStopMOOF(inputbuf, offset, fragmentContext);
						
						// Writes the start of the mdat box; its size is filled in after the sample
						// bytes are counted.
						offset = MP4FragmentWriter.writeStartMDAT(inputbuf, offset, fragmentContext);
						
						fragmentList.addPacketFragment(new PacketFragment(inputbuf, 0, inputbuf.length));
						
						// Appends each track's sample fragments in the same track order used for
						// the trun offsets, so each offset points at its own samples.
						for(MP4FragmentWriterMedia media : mediaPackets)
						{			
							for(IMP4MediaPacket pkt : (List<IMP4MediaPacket>)(List)media.packets)
							{
								List<IPacketFragment> oFrags = (List<IPacketFragment>)(List)pkt.getFragmentList().getFragments();
								for(IPacketFragment oFrag : oFrags)
								{
									fragmentList.addPacketFragment(new PacketFragment(oFrag.getBuffer(), oFrag.getOffset(), oFrag.getLen()));
									// offset keeps counting the sample bytes so writeStopMDAT can
									// set the mdat size from the total.
									offset += oFrag.getLen();
								}
							}
						}
						
						// set the MDAT size
						MP4FragmentWriter.writeStopMDAT(inputbuf, offset, fragmentContext);
					}
				}
				
				// The chunk duration is the index item's span in milliseconds, whatever packets
				// were actually read.
				chunk.setDuration(h264Chunk.timecodeDuration);
			}
			catch(Exception e)
			{
				// Any exception marks the chunk as failed; fragments already added to its list
				// stay there.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.getChars(3,""),e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}

}
