/*
 * Keeps one MPEG-DASH HTTP session's open indexes in a map keyed by URL or playlist file name, and
 * moves the session's stream position forward as chunks are served. Every access to the map
 * synchronizes on the map itself. Live requests always rebuild their index through the static
 * createIndexLive and replace any map entry, while VOD requests reuse a cached index and build one
 * only on a miss. shutdown closes every index before the base shutdown runs, then logs a
 * disconnect for validated sessions. The notify methods pass session create and destroy events on
 * to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Maps a request URL or playlist file name to its open index. Entries are added only for
	 * indexes whose build succeeded.
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexMap = new HashMap<String, IHTTPStreamerMPEGDashIndex>();
	/**
	 * Chunk index of the last VOD chunk logged, or -1 before the first one. logVODChunk compares
	 * against it to spot a request that is out of sequence.
	 */
	private long lastChunkIndex = -1;
	
	public HTTPStreamerSessionMPEGDash()
	{
		this.connectionHolder.setConnectionType(6);
		this.setSessionProtocol(4);

	}

	/**
	 * Copies and clears the map while holding its lock, then closes each index after the lock is
	 * released, so slow close calls do not hold up other threads waiting on the map.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerMPEGDashIndex> closeList = new ArrayList<IHTTPStreamerMPEGDashIndex>();

		synchronized (indexMap)
		{
			closeList.addAll(indexMap.values());
			indexMap.clear();
		}

		for (IHTTPStreamerMPEGDashIndex index : closeList)
		{
			index.close();
		}

	}
	
	@Override
	public void shutdown()
	{
		this.closeIndexes();
		super.shutdown();
		
		// A disconnect is logged only for validated sessions. The logging values are set just
		// before the log call and cleared right after it.
		if(isValidated())
		{
			this.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, JSON.endsWith("", 27 * 53), "disconnect", 200, this.getSessionId());
			this.clearLoggingValues();
	    }
	}
	
	public boolean containsIndex(String url)
	{
		synchronized (indexMap)
		{
			return indexMap.containsKey(url);
		}
	}

	/**
	 * Builds, opens and indexes a live index. On a failed indexFile it closes the partly built
	 * index, ignoring any close error, and returns null.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String streamName, String url)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		boolean ok = true;
		try
		{
			index = new HTTPStreamerMPEGDashLiveIndex();
			// A live index passes 0, -1, 0 and nulls for the clip start, clip length, chunk
			// duration, timed-text and transcode arguments, which getIndex takes from the request.
			index.init(appContext, httpSession, appName, streamName, url, 0, -1, 0, null,null);
			index.open();
			ok = index.indexFile(httpSession, url);
			int numStreams = index.getNumStreams();
			
		    // a failed index of content type 2 is still accepted when it has streams
			if (!ok && httpSession.getAppInstance().getMediaReaderContentType(streamName) == 2 && numStreams > 0)
			{
				ok = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(Base64.getChars(59 * 35, ""), e);
		}

		if (!ok)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
			}
			index = null;
		}
		
		return index;
	}
	
	/**
	 * Under the map lock, drops any cached entry for url and builds a fresh live index, so each
	 * live request indexes again. The new index is stored only when the build succeeded; otherwise
	 * url is left with no entry.
	 */
	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String streamName, String url)
	{
		IHTTPStreamerMPEGDashIndex index = null;

		synchronized (indexMap)
		{
			indexMap.remove(url);
			index = createIndexLive(appContext,httpSession, appName, streamName, url);
			
			if (index != null)
				indexMap.put(url, index);
		}
		
		return index;
	}

	/**
	 * Returns the cached VOD index for playlistFileName, or builds one under the map lock. A
	 * failed build caches nothing and returns null, so the next request tries again. Because the
	 * lock is held for the whole build, concurrent requests for any file wait until it finishes.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String format, String playlistFileName, long clipStartMS, long clipLengthMS, long chunkDurationMS, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		IHTTPStreamerMPEGDashIndex index = null;

		synchronized (indexMap)
		{
			index = indexMap.get(playlistFileName);
			if (index == null)
			{
				boolean ok = false;

				try
				{
					index = new HTTPStreamerMPEGDashIndex();
					index.init(appContext, httpSession, appName, format, playlistFileName, clipStartMS,clipLengthMS, chunkDurationMS, timedTextRequest,vodTranscodeNGRP);
					index.open();
					ok = index.indexFile(httpSession, playlistFileName);
					
					// Only after a successful index is the session's VOD transcoder, if it has
					// one, asked to index, and only then is the index cached.
					if(ok)
					{
						TranscoderVODSession vodTranscoderSession = httpSession.getTranscoderVODSession();
						if(vodTranscoderSession != null)
						{
							vodTranscoderSession.index(appContext, vodTranscodeNGRP);
						}

						indexMap.put(playlistFileName, index);
					}

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(Base64.getChars(414 / 73, ""), e);
				}
				
				if (!ok)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					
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
		// Adds the protocol label to the global log values that the base class has just set.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1088 / 174), "http (mpegdash)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	
	/**
	 * For live chunks the position becomes the end of the chunk just served: timecode plus
	 * duration, so 10000 + 2000 gives 12000.
	 */
	public void logLiveChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				long timecode = chunk.getTimecode();
				long duration = chunk.getDuration();
				setStreamPosition(timecode + duration);
			}
		}
	}
	
	public void logVODChunk(MPEGDashDashChunk chunk)
	{
		if(chunk != null)
		{
			synchronized (lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long timecode = chunk.getTimecode();
				long duration = chunk.getDuration();
				
				// A chunk that does not directly follow the last one, such as 5 after 2, counts as
				// a seek: the position first jumps to that chunk's start and a seek is logged. The
				// first chunk, when lastChunkIndex is still -1, never counts as a seek.
				if(lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				{
					setStreamPosition(timecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 1076 / 254), "seek", 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;
				// Whether or not there was a seek, the position ends at the chunk's end.
				setStreamPosition(timecode + duration);
			}			
		}
	}

	/**
	 * session is cast to this class, so passing a session of any other type throws
	 * ClassCastException.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionCreate((HTTPStreamerSessionMPEGDash)session);
	}


	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionDestroy((HTTPStreamerSessionMPEGDash)session);
	}

	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String vodTranscodeNGRP)
	{
	}
}
