/*
 * Holds the per-session state for this HTTP streaming protocol. It keeps one stream index per
 * stream name, builds it lazily and caches it, and closes every cached index on shutdown. It
 * tracks the playback position from delivered live and VOD chunks and remembers which ABST request
 * ids it has already seen. It also fills the session's transcoder VOD destination order list and
 * map, keyed by a bitrate string that is unique within the map. The indexes map is guarded by
 * locking on itself, the chunk position by the base class lock, and the destination table by the
 * VOD session's lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cached indexes keyed by stream name. getIndex and getIndexLive add entries, a live reload
	 * replaces them, and closeAllIndexes empties the map. Every access locks on the map.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Index of the last VOD chunk logged. -1 means none yet, so the first chunk is never treated
	 * as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * ABST request ids already recorded for this session. Every access locks on the set.
	 */
	private Set<String> firstABSTRequestIds = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super();
		this.connectionHolder.setConnectionType(4);
		this.setSessionProtocol(2);
		this.setSessionTimeout(20000);
	}
	
	/**
	 * Copies and clears the map under the lock, then closes the indexes outside it, so a slow
	 * close never blocks other threads waiting for the map. A getIndex call made after the clear
	 * builds a fresh index.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> indexesTemp = new ArrayList<IHTTPStreamerSanJoseIndex>();
		
		synchronized(indexes)
		{
			indexesTemp.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex indexTemp : indexesTemp)
		{
			indexTemp.close();
		}
	}
	
	/**
	 * Indexes are closed before the base shutdown. The disconnect line is logged only for
	 * validated sessions, with the logging values set just before it and cleared right after, so
	 * the entry carries this session's context.
	 */
	public void shutdown()
	{
		closeAllIndexes();
		super.shutdown();
		if (this.isValidated())
		{
			this.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.endsWith("", 30 - 9), "disconnect", 200, this.getSessionId());
			this.clearLoggingValues();
		}
	}

	/**
	 * Looks up by stream name only. The answer can be stale once the lock is released.
	 */
	public boolean containsIndex(String indexKey)
	{
		boolean ret = false;
		synchronized(indexes)
		{
			ret = indexes.containsKey(indexKey);
		}
		return ret;
	}
	
	/**
	 * Builds a live index with segment 0, fragment -1, duration 0 and no timed text or transcode
	 * group, then opens and indexes it. On any exception it logs a warning, closes the partly
	 * built index (errors from close are ignored) and returns null, so callers must handle null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String streamName)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean ok = false;
		
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appContext, httpSession, appName, appInstanceName, streamName, 0, -1, 0, null, null);
			index.open();
			index.indexFile(httpSession);
			ok = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.endsWith("", 826 / 214), e);
		}
		
		if (!ok)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch(Exception e)
			{}
			index = null;
		}
		
		return index;
	}
	
	/**
	 * Returns the cached live index for the stream name. For HTTP origin sessions whose index
	 * reports a media list reload, it drops the entry and builds a new one. Creation happens while
	 * the map lock is held, so concurrent requests for one stream wait and then share a single
	 * index. A failed build caches nothing, so the next call tries again.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String streamName)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		synchronized(indexes)
		{
			index = indexes.get(streamName);
			
			if (index != null && httpSession != null)
			{
				if (httpSession.isHTTPOrigin() && index.isReloadMediaList())
				{
					index = null;
					indexes.remove(streamName);
				}
			}
			
			if (index == null)
			{
				index = createIndexLive(appContext, httpSession, appName, appInstanceName, streamName);
				if (index != null)
					indexes.put(streamName, index);
			}
		}
		
		return index;
	}
	
	/**
	 * The VOD counterpart of getIndexLive. The cache key is the stream name alone, so segmentId,
	 * fragmentId, segmentDuration, timed text and the transcode group only take effect when the
	 * index is first built; later calls get the existing index whatever they pass. httpSession
	 * must be non-null, because its transcoder VOD session is indexed before the index is cached.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String streamName, long segmentId, long fragmentId, long segmentDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		IHTTPStreamerSanJoseIndex index = null;
		IApplicationInstance appInstance = appContext.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(streamName);
			
			if (index == null)
			{
				boolean ok = false;
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(appContext, httpSession, appName, appInstanceName, streamName, segmentId, fragmentId, segmentDuration, timedTextRequest, vodTranscodeNGRP);
					
					index.open();
					index.indexFile(httpSession);
					
					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
					{
						transcoderVODSession.index(appContext, vodTranscodeNGRP);					
					}
						
					// The index is cached only after every step, including transcoder indexing,
					// has succeeded.
					indexes.put(streamName, index);
					ok = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.endsWith("", 55 * 43), e);
				}
				
				if (!ok)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch(Exception e)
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
		// Adds a protocol label to the global log values set by the base class.
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(51 * 25, ""), "http (sanjose)");	
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();	
	}

	/**
	 * Moves the stream position to the end of the chunk. For example, start 10000 plus duration
	 * 2000 gives 12000. A null chunk is ignored.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk sanJoseChunk)
	{
		if (sanJoseChunk != null)
		{
			synchronized(lock)
			{
				long newPosition = sanJoseChunk.getStartTimecode()+sanJoseChunk.getDuration();
				setStreamPosition(newPosition);
			}				
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk sanJoseChunk)
	{
		if (sanJoseChunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = sanJoseChunk.getChunkIndex();
				long chunkStartTimecode = sanJoseChunk.getStartTimecode();
				long segmentDuration = sanJoseChunk.getDuration();
				
				// Any chunk that does not follow the last one directly counts as a seek, forward
				// or backward. For example, after chunk 5, chunk 9 or chunk 3 first sets the
				// position to that chunk's start and logs a seek. Chunk 6 does not.
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				{
					setStreamPosition(chunkStartTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(69 + 17, ""), "seek", 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;
				
				// The position always ends at the chunk end, whether or not there was a seek.
				long newPosition = chunkStartTimecode+segmentDuration;
				setStreamPosition(newPosition);
			}
		}
	}
	
	/**
	 * Returns true until addFirstABSTRequest records the id. The check and the add take the lock
	 * separately.
	 */
	public boolean isFirstABSTRequest(String abstRequestId)
	{
		boolean ret;
		
		synchronized(firstABSTRequestIds)
		{
			ret = !firstABSTRequestIds.contains(abstRequestId);
		}
		
		return ret;
	}
	
	public void addFirstABSTRequest(String abstRequestId)
	{
		synchronized(firstABSTRequestIds)
		{
			firstABSTRequestIds.add(abstRequestId);
		}
	}
		
	/**
	 * Casts the session to this class, so any other session type throws ClassCastException.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}

	/**
	 * Does nothing without a transcoder VOD session. It reads the source bitrates and codec info
	 * once, then, under the VOD session lock, installs a new VOD index and appends one entry per
	 * usable destination to the session's order list and map. Neither is cleared here.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String vodTranscodeNGRP)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession != null)
		{
			List<TranscoderVODDestination> vodDestinations = transcoderVODSession.getVODDestinations();
			List<String> transcoderVODIndexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
			Map transcoderVODIndexDestinationsMap = getTranscoderVODIndexDestinationsMap();
			HTTPStreamerSanJoseTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSanJoseTranscoderVODIndex();
						
			// get current values
			int bitrateAudio = transcoderVODSession.getAudioBitrate();
			int bitrateVideo = transcoderVODSession.getVideoBitrate();
			MediaCodecInfoAudio codecInfoAudio = transcoderVODSession.getCodecInfoAudio();
			MediaCodecInfoVideo codecInfoVideo = transcoderVODSession.getCodecInfoVideo();
			
			synchronized(transcoderVODSession.getLock())
			{
				setTranscoderVODIndex(transcoderVODIndex);
				
				for(TranscoderVODDestination vodDestination : vodDestinations)
				{
					// Destinations without a stream destination are skipped.
					TranscoderStreamDestination transcoderStreamDest = vodDestination.getStreamDestination();
					if (transcoderStreamDest == null)
						continue;
					
					TranscoderStreamDestinationAudio streamDestinationAudio = transcoderStreamDest.getAudio();
					TranscoderStreamDestinationVideo streamDestinationVideo = transcoderStreamDest.getVideo();
					
					HTTPStreamerSanJoseTranscoderVODDestinationIndex vodDestinationIndex = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
					vodDestinationIndex.setTranscoderVODDestination(vodDestination);
					
					// calculate bitrate
					int bitrate = 0;
										
					// audio bitrate
					if (streamDestinationAudio != null && !streamDestinationAudio.isDisable())
					{
						if (streamDestinationAudio.isPassThrough())
						{
							if (bitrateAudio > 0 && codecInfoAudio != null)
							{
								bitrate += bitrateAudio;
								vodDestinationIndex.isAudio = true;
							}
							else
								continue;
						}
						else if (streamDestinationAudio.getBitrate() > 0 && streamDestinationAudio.getCodec() == 10)
						{
							bitrate += streamDestinationAudio.getBitrate();
							vodDestinationIndex.isAudio = true;
							vodDestinationIndex.isAudioTranscode = true;
						}
						else
						{
							continue;
						}
					}
					
					// video bitrate
					if (streamDestinationVideo != null && !streamDestinationVideo.isDisable() && !vodDestination.isAudioOnly())
					{
						if (streamDestinationVideo.isPassThrough())
						{
							if (bitrateVideo > 0 && codecInfoVideo != null)
							{
								bitrate += bitrateVideo;
								
								vodDestinationIndex.isVideo = true;

								// Passthrough keeps the index's default size unless the source
								// reports a positive display width and height.
								if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
								{
									vodDestinationIndex.width = codecInfoVideo.getDisplayWidth();
									vodDestinationIndex.height = codecInfoVideo.getDisplayHeight();
								}
							}
							else
								continue;
						}
						else if (streamDestinationVideo.getBitrate() > 0 && streamDestinationVideo.getCodec() == 7)
						{
							bitrate += streamDestinationVideo.getBitrate();
							
							vodDestinationIndex.isVideo = true;
							vodDestinationIndex.isVideoTranscode = true;

							// Converts the profile name to an id, then the id to a number.
							vodDestinationIndex.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(streamDestinationVideo.getProfile()));
							
							// calculate
							vodDestinationIndex.frameRate = codecInfoVideo == null ? 0.0 : codecInfoVideo.getFrameRate();
							// Falls back to the source stream frame rate when codec info is
							// missing or reports a rate of zero or less.
							if (vodDestinationIndex.frameRate <= 0.0)
								vodDestinationIndex.frameRate = ((LiveStreamTranscoder)transcoderVODSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();
							
							int skipFrameCount = streamDestinationVideo.getSkipFrameCount();
							// Skipping frames divides the rate. For example, 30 with a skip count
							// of 2 gives 15.
							if (skipFrameCount > 0)
								vodDestinationIndex.frameRate = vodDestinationIndex.frameRate / skipFrameCount;
							
							TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(streamDestinationVideo.getProfile()));
							// Uses 640x360 unless the frame size holder reports positive actual
							// dimensions.
							vodDestinationIndex.width = 640;
							vodDestinationIndex.height = 360;
						
							// adjust width/height based on actual output width/height
							TranscoderVideoFrameSizeHolder frameSizeHolder = vodDestination.getVideoFrameSizeHolder();
							if (frameSizeHolder != null && frameSizeHolder.getActualWidth() > 0 && frameSizeHolder.getActualHeight() > 0)
		                    {
								vodDestinationIndex.width = (int)frameSizeHolder.getActualWidth();
								vodDestinationIndex.height = (int)frameSizeHolder.getActualHeight();
							}
							
							// The level comes from the final size, the frame rate and the video
							// destination's own bitrate, not from the summed bitrate.
							vodDestinationIndex.level = H264Utils.estimateLevel(vodDestinationIndex.width, vodDestinationIndex.height, vodDestinationIndex.frameRate, streamDestinationVideo.getBitrate());
							
						}
						else
						{
							continue;
						}
					}
					
					// A destination whose audio and video are both absent or disabled sums to 0
					// and is dropped.
					if (bitrate <= 0)
						continue;

					// Keeps the largest frame area as the index maximum. For example, 1280x720
					// (921600) replaces 640x360 (230400).
					if (vodDestinationIndex.width * vodDestinationIndex.height > transcoderVODIndex.maxWidth * transcoderVODIndex.maxHeight)
					{
						transcoderVODIndex.maxWidth = vodDestinationIndex.width;
						transcoderVODIndex.maxHeight = vodDestinationIndex.height;
					}

					// Bitrate strings are map keys, so a clash is bumped by one until free. Two
					// destinations at 800000 are stored as 800000 and 800001.
					while (transcoderVODIndexDestinationsMap.containsKey(bitrate+""))
					{
						bitrate++;
					}
					
					vodDestinationIndex.setBitrate(bitrate);
					transcoderVODIndexDestinationsOrder.add(bitrate+"");
					transcoderVODIndexDestinationsMap.put(bitrate+"", vodDestinationIndex);
				}
			}
		}
	}

}
