/*
 * Serves one HTTP Cupertino streaming session. It keeps a per-session map of index objects keyed
 * by index key, builds each one lazily in getIndex and closes them all on shutdown. getIndex picks
 * an index type by media content type, then runs init, open, indexFile and optional transcoder VOD
 * indexing in that order, with listener notifications between the steps, and drops the index if
 * any step throws. The chunk-logging methods advance the session's stream position under the base
 * class lock. indexTranscoderVOD turns transcoder VOD destinations into bitrate-keyed rendition
 * entries, each with a codecs string.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{

	/**
	 * Every read and write of this map in the class synchronizes on the map itself, so that is the
	 * lock to hold when adding new access.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	
	/**
	 * Fixes the connection type code, session protocol code and timeout value that every session
	 * of this class starts with.
	 */
	public HTTPStreamerSessionCupertino()
	{
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}
	
	/**
	 * Copies and clears the map under its lock, then closes the indexes outside it. Close and
	 * listener callbacks therefore never run while the map is locked, and a concurrent getIndex
	 * sees an empty map and builds fresh indexes. The destroy notification is skipped when the
	 * context lookup returns null.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerCupertinoIndex> indexesList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			indexesList.addAll(indexes.values());
			indexes.clear();
		}
		
		IHTTPStreamerApplicationContext httpStreamerApplicationContext = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(),true);
		
		for(IHTTPStreamerCupertinoIndex index : indexesList)
		{
			index.close();
			
			if (httpStreamerApplicationContext != null)
				((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnDestroy(index);
		}
	}
	
	/**
	 * Indexes are closed before the base shutdown runs. The disconnect entry is written only for
	 * validated sessions, and the logging values are set just before it and cleared just after, so
	 * they cover only that one log call.
	 */
	@Override
	public void shutdown()
	{
		closeAllIndexes();
		super.shutdown();
		
		if(isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.getChars(108 + 6, "1&$0$#175"), "disconnect", 200, this.getSessionId());
			clearLoggingValues();
		}
	}
	
	/**
	 * Gives a snapshot answer taken under the map lock; the entry may be added or removed right
	 * after it returns.
	 */
	public boolean containsIndex(String index)
	{
		boolean value;
		synchronized(indexes)
		{
			value = indexes.containsKey(index);
		}
		return value;
	}
	
	/**
	 * Returns the cached index for indexKey, or builds and caches a new one, or returns null if
	 * building fails. The whole build runs while holding the map lock, so concurrent requests for
	 * one key build it once, but requests for other keys in this session wait meanwhile.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpSession, String requestFilePath, String mediaPathExt, String indexKey, long bw, long br, long tOffset, TimedTextRequest timedTextRequest, String httpParams)
	{
		IHTTPStreamerCupertinoIndex index = null;
		IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(indexKey);

			// get new index if its a http origin and reloadMediaList is set 
			if (index!=null && httpSession != null && httpSession.isHTTPOrigin())
			{
				if (index.isReloadMediaList())
				{
					index = null;
					indexes.remove(indexKey);
				}
			}

			boolean indexStarted = false;
			
			if(index == null)
			{
				try
				{
					int streamReaderContentType = appInstance.getMediaReaderContentType(mediaPathExt);
					
					// Content type 2 selects the playlist index; any other value gets the file
					// index.
					if (streamReaderContentType == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
					
					
					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnCreate(index,httpStreamerApplicationContext,httpSession,requestFilePath,mediaPathExt,indexKey);
					
					index.init(httpStreamerApplicationContext, httpSession, requestFilePath, mediaPathExt, indexKey, bw, br, tOffset, timedTextRequest, httpParams);
					
					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnInit(index,httpStreamerApplicationContext,httpSession,requestFilePath,mediaPathExt,indexKey);
					
					index.open();
					
					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnOpen(index,httpStreamerApplicationContext,httpSession,requestFilePath,mediaPathExt,indexKey);
					
					index.indexFile(httpSession);
					
					// The index is stored only after init, open and indexFile have all returned,
					// so a failure in those steps never leaves it in the map.
					indexes.put(indexKey, index);
					
					// An exception from the transcoder VOD indexing still marks the index as not
					// started, closes it and removes the entry already put in the map.
					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
						transcoderVODSession.index(httpStreamerApplicationContext, httpParams);

					
					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnIndex(index,httpStreamerApplicationContext,httpSession,requestFilePath,mediaPathExt,indexKey);
					// Set only after the last listener call, so an exception anywhere in the try
					// block, including inside a listener, sends the index through the cleanup
					// below.
					indexStarted = true;
				}
				catch (Exception e)
				{
					// The failure is logged at warn level under the adapter class logger and the
					// method carries on to the cleanup instead of rethrowing.
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(JSON.endsWith("MRSXZ~yilcjbBw`g|yy[lj~niwqo/efpLhcmq*", 5), e);
				}
				
				// Removes any map entry and closes the partly built index, ignoring errors from
				// close. index is still null here if the failure came before construction, such as
				// in the content type lookup.
				if (!indexStarted)
				{
					try
					{
						if(index != null)
						{
							indexes.remove(indexKey);
							index.close();
						}
					}
					catch (Exception e)
					{}
					
					index = null;
				}
			}
		}
		
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(5, "f+wzf~d"),"http (cupertino)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * A value of -1 means no VOD chunk has been logged yet. Only logVODChunk reads or writes it.
	 */
	private long lastChunkIndex = -1;
	
	/**
	 * Sets the position to the chunk's end: a chunk starting at 10000 with duration 2000 gives
	 * 12000.
	 */
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
			}
		}
	}
	
	/**
	 * Treats any chunk that does not directly follow the previous one as a seek. For example, with
	 * last index 4 and a chunk 7 starting at 70000, the position is first set to 70000 and a seek
	 * is logged, then it is set to 70000 plus the duration. Chunk 5 after 4 logs nothing extra,
	 * and the very first chunk never counts as a seek.
	 */
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long duration =  chunk.getDuration();
				
				if (lastChunkIndex >= 0)
				{
					if (chunkIndex != (lastChunkIndex + 1))
					{
						setStreamPosition(startTimecode);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(23 * 9, "<$#729"), "seek",200,stream.getName());
					}
				}
				lastChunkIndex = chunkIndex;
				
				setStreamPosition(startTimecode+duration);
			}
		}
	}

	/**
	 * The cast requires the passed session to be an HTTPStreamerSessionCupertino; the same holds
	 * in the destroy callback below.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}


	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpStreamerApplicationContext, String streamPath)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession != null)
		{
			List<TranscoderVODDestination> transcoderVODDestinations = transcoderVODSession.getVODDestinations();
			
			int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).getCodecStringFormatId();
			boolean autoMultiRateOnlyAudio = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).isAutoCreateMultibitratePlaylist();

			List<String> streamDestinationOrder = getTranscoderVODIndexDestinationsOrder();
			Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> streamDestinationMap = getTranscoderVODIndexDestinationsMap();
			
			// add audio only stream
			int audioOnlyBitrate = 0;
			TranscoderVODDestination audioDestination = null;
			String audioCodecs = "";
			
			// The new index is installed under the transcoder session lock before the destinations
			// are read, so the loop below runs entirely within that lock.
			HTTPStreamerCupertinoTranscoderVODIndex transcoderVODIndex = new HTTPStreamerCupertinoTranscoderVODIndex();
			
			boolean audioOnlyExists = false;
			
			int audioBitrate = transcoderVODSession.getAudioBitrate();
			int videoBitrate = transcoderVODSession.getVideoBitrate();
			MediaCodecInfoAudio codecInfoAudio = transcoderVODSession.getCodecInfoAudio();
			MediaCodecInfoVideo codecInfoVideo = transcoderVODSession.getCodecInfoVideo();
				
			synchronized(transcoderVODSession.getLock())
			{
				setTranscoderVODIndex(transcoderVODIndex);
				for(TranscoderVODDestination transcoderVODDestination : transcoderVODDestinations)
				{
					TranscoderStreamDestination streamDestination = transcoderVODDestination.getStreamDestination();
					if (streamDestination == null)
						continue;
					
					TranscoderStreamDestinationAudio audioSettings =  streamDestination.getAudio();
					TranscoderStreamDestinationVideo videoSettings =  streamDestination.getVideo();
					
					HTTPStreamerCupertinoTranscoderVODDestinationIndex indexDestination = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
					indexDestination.setTranscoderVODDestination(transcoderVODDestination);
					
					int bitrate = 0;
					
					// A pass-through track needs a known source bitrate and codec info, and a
					// transcoded track needs a positive bitrate and codec id 10. Failing either
					// check skips the whole destination, video included. The audio destination and
					// codecs remembered here feed the audio-only entry below.
					if (audioSettings != null && !audioSettings.isDisable())
					{
						if (audioSettings.isPassThrough())
						{
							if (audioBitrate <= 0 || codecInfoAudio == null)
								continue;
							
							bitrate = bitrate + audioBitrate;
							indexDestination.isAudio = true;
							audioDestination = transcoderVODDestination;
							audioOnlyBitrate = audioBitrate;
							audioCodecs = codecInfoAudio.toCodecsStr();
							// Codec strings are joined with commas, audio first, then video.
							if (indexDestination.codecStr.length() > 0)
								indexDestination.codecStr += ",";
							indexDestination.codecStr += codecInfoAudio.toCodecsStr();
						}
						else
						{
							if (audioSettings.getBitrate() <= 0 || audioSettings.getCodec() != 10)
								continue;
							
							bitrate = bitrate + audioSettings.getBitrate();
							indexDestination.isAudio = true;
							audioDestination = transcoderVODDestination;
							audioOnlyBitrate = audioBitrate;
							audioCodecs = Base64.getChars(27 * 27, "4*o=sjons");
							if (indexDestination.codecStr.length() > 0)
								indexDestination.codecStr += ",";
							indexDestination.codecStr += JSON.endsWith("nt1g)<9$9", 3);
						}
					}
					
					// Destinations flagged as audio-only never get a video part even when video
					// settings are enabled.
					if (videoSettings != null && !videoSettings.isDisable() && !transcoderVODDestination.isAudioOnly())
					{
						if (videoSettings.isPassThrough())
						{
							if (videoBitrate <= 0 || codecInfoVideo == null)
								continue;
							
							bitrate = bitrate + videoBitrate;
							indexDestination.isVideo = true;
							if (indexDestination.codecStr.length() > 0)
								indexDestination.codecStr += ",";
							indexDestination.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId,false);
							if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
								indexDestination.resolutionStr=codecInfoVideo.getDisplayWidth()+"x"+codecInfoVideo.getDisplayHeight();
						}
						else
						{
							if (videoSettings.getBitrate() <= 0 || videoSettings.getCodec() != 7)
								continue;
							
							bitrate = bitrate + videoSettings.getBitrate();
							indexDestination.isVideo = true;
							
							// The configured profile is mapped to an id and then to the profile
							// number used in the codecs string.
							int videoVodProfileStr = TranscoderStreamUtils.videoProfileToId(videoSettings.getProfile());
							int profileNumber = TranscoderStreamUtils.videoProfileIdToNumber(videoVodProfileStr);
							
							// These defaults feed only the level estimate when the frame-size
							// holder has no actual size; resolutionStr stays unset in that case.
							long resWidth = 640;
							long resHeight = 360;
							

							double frameRate = 0.0;
							if (codecInfoVideo != null)
								frameRate = codecInfoVideo.getFrameRate();
							
							// Falls back to the source stream frame rate when the codec info is
							// missing or gives no positive rate.
							if (frameRate <= 0)
								frameRate = ((LiveStreamTranscoder)transcoderVODSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();
							
							// Skipped frames lower the effective rate: 30 fps with a skip count of
							// 2 gives 15 fps for the level estimate.
							int skipFrame = videoSettings.getSkipFrameCount();
							if (skipFrame > 0)
								frameRate = frameRate / skipFrame;
							
							TranscoderVideoFrameSizeHolder transocoderVideoFrameSizeHolder = transcoderVODDestination.getVideoFrameSizeHolder();
							if (transocoderVideoFrameSizeHolder != null)
							{
								if (transocoderVideoFrameSizeHolder.getActualWidth()>0 && transocoderVideoFrameSizeHolder.getActualHeight()>0)
								{
									resWidth = transocoderVideoFrameSizeHolder.getActualWidth();
									resHeight = transocoderVideoFrameSizeHolder.getActualHeight();									
									indexDestination.resolutionStr=resWidth+"x"+resHeight;
								}
							}
							
							// The level is estimated from frame size, effective frame rate and
							// target video bitrate, not read from the settings.
							int levelNumber = H264Utils.estimateLevel((int)resWidth,(int)resHeight,frameRate,videoSettings.getBitrate());
							
							if (indexDestination.codecStr.length() > 0)
								indexDestination.codecStr += ",";
							indexDestination.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoSettings.getCodec(), profileNumber, levelNumber,codecStringFormatId);
						}
					}
					
					
					// A destination with no usable track adds nothing to the order list or map.
					if (bitrate <= 0)
						continue;
					
					if (indexDestination.isAudio && !indexDestination.isVideo)
						audioOnlyExists = true;
					
					// Bitrate strings are the map keys, so a collision bumps the value by one
					// until it is free. For example, two renditions at 128000 are stored as 128000
					// and 128001, and the order list records keys in insertion order.
					while(true)
					{
						if (streamDestinationMap.containsKey(bitrate + ""))
							bitrate++;
						else
						{
							indexDestination.setBitrate(bitrate);
							streamDestinationOrder.add(bitrate + "");
							streamDestinationMap.put(bitrate + "",indexDestination);
							break;
						}
					}
				}
			}
			
			// Adds an extra audio-only rendition only when the context flag is on, no destination
			// was audio-only and some destination had audio. It reuses the last audio destination
			// seen and the same collision bumping.
			if (autoMultiRateOnlyAudio && (!audioOnlyExists && audioDestination != null))
			{
				while(true)
				{
					if (streamDestinationMap.containsKey(audioOnlyBitrate + ""))
						audioOnlyBitrate++;
					else
					{
						HTTPStreamerCupertinoTranscoderVODDestinationIndex indexDestination = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
						indexDestination.setTranscoderVODDestination(audioDestination);
						indexDestination.addAudioOnlyParam=true;
						indexDestination.setBitrate(audioOnlyBitrate);
						streamDestinationOrder.add(audioOnlyBitrate + "");
						streamDestinationMap.put(audioOnlyBitrate + "",indexDestination);
						// The audio codecs string replaces codecStr only when one was recorded.
						if (audioCodecs.length()>0)
							indexDestination.codecStr=audioCodecs;
						break;
					}
				}
			}
		}
	}
	
}
