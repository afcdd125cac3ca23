/*
 * Holds the state of one streaming HTTP session: a cache of media indexes keyed by a string, an
 * optional live playlist and an opaque publish object. getIndex builds, opens and indexes an index
 * the first time a key is asked for, holding the map's lock, and reuses it after that. The one
 * exception is an origin session whose cached index asks for its media list to be reloaded; that
 * index is rebuilt. shutdown closes every cached index before the base class shuts down.
 * indexTranscoderVOD turns the session's VOD transcoder destinations into a table keyed by
 * bitrate: first one audio entry, then one entry for each usable video destination, kept in the
 * order they are added. The notify methods pass session create and destroy events on to the
 * application's module functions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cache of opened indexes keyed by the caller's key. Every read and write synchronizes on this
	 * map.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
    private SmoothStreamingLivePlaylist livePlaylist = null;
    private Object publishData = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		// Connection type 3 and session protocol 0 are fixed for this kind of session. The timeout
		// is passed as 50 * 1000 = 50000.
		this.connectionHolder.setConnectionType(3);
        this.setSessionProtocol(0);
        setSessionTimeout(50 * 1000);
	}
	
	/**
	 * Copies and clears the map while holding its lock, then closes each index after the lock is
	 * released. A slow close therefore never blocks getIndex or containsIndex.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> closeList=new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexes)
		{
			closeList.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSmoothStreamerIndex index:closeList)
		{
			index.close();
		}
	}
	
	@Override
	public void shutdown()
    {
		// Cached indexes are released first, then the base session state.
		closeIndexes();
    	super.shutdown();
    	
        // Only validated sessions write a log line, with status 200 and the session id. The
        // logging values are set just for that call and cleared afterwards.
        if (isValidated())
        {
            updateLoggingValues();
            WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.getChars(122 - 16, ""), "", 200, this.getSessionId());
            clearLoggingValues();
        }
    	
    }
	
	public boolean containsIndex(String key)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(key);
		}
	}
	
	/**
	 * Returns the cached index for key, or creates, opens and indexes a new one; returns null when
	 * building fails. Lookup and build both run under the map lock, so concurrent callers with the
	 * same key build at most one index. The application's media reader content type for rootDir
	 * picks the concrete type: 2 gives the playlist index, any other value gives the file index.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession,IHTTPStreamerApplicationContext ctx, String rootDir, String key,long startID,long duration,long startTime,String streamName)
	{
		boolean flag = false;
        
		IApplicationInstance appInstance = ctx.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex index = null;
		
		synchronized (indexes)
		{
			index = indexes.get(key);

            if (index != null)
            {
                if (httpSession != null)
                {
                    // An origin session drops a cached index that reports it needs its media list
                    // reloaded, so the block below builds a fresh one in its place.
                    if (httpSession.isHTTPOrigin() && index.isReloadMediaList())
                    {
                        index = null;
                        indexes.remove(key);
                    }
                }
            }
			
			if (index == null)
			{
				try
				{
                    
                    if (appInstance.getMediaReaderContentType(rootDir)==2)
                        index = new HTTPStreamerSmoothStreamerIndexPlaylist();
                    else
                        index = new HTTPStreamerSmoothStreamerIndexFile();
                    
					// init, open and indexFile run in this order. An exception in any of them, or
					// in the transcoder step below, leaves flag false.
					index.init(httpSession, ctx, rootDir, key,startID,duration,startTime,streamName);
					index.open();
					index.indexFile();
                    
					// When the session has a VOD transcoder session, that session is indexed for
					// this stream before the new index is cached.
					TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
					if (vodSession != null)
					{
						vodSession.index(ctx, streamName);
					}
					
                    // The index is cached only after every earlier step succeeded, so a failed
                    // build is never stored.
                    indexes.put(key, index);
					flag = true;
				}
				catch(Exception e)
				{
                    WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.getChars(-66 - -45, ""),e);
				}
				
				// On failure the partly built index is closed, any error from close is ignored,
				// and null is returned.
				if (!flag)
				{
					try{if (index != null) index.close();} catch(Exception e1) {}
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
        // Adds one more global log value, with an empty value, on top of the values the base class
        // sets.
        WMSLoggerFactory.putGlobalLogValue(Base64.getChars(21 * 25, ""), "");
    }
 
    @Override
    public void clearLoggingValues()
    {
    	super.clearLoggingValues();
    }
    
    public SmoothStreamingLivePlaylist getLivePlaylist()
    {
        return livePlaylist;
    }
    
    public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
    {
        this.livePlaylist = livePlaylist;
    }

    
    public void logLiveFragment(SmoothStreamerFragmentId fragmentID, PacketFragmentList fragmentPackets)
    {
    }
    
    
    public void logVODFragment(SmoothStreamerFragmentId fragmentID, PacketFragmentList fragmentPackets)
    {
    }
    
    public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	// The session passed in is cast to this class, so any other session type throws
    	// ClassCastException here.
    	appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
    }

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
    	appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}
	
    /**
     * Builds a new transcoder VOD index and adds entries to the session's shared destination order
     * list and map, keyed by bitrate written as a decimal string. Does nothing when the session
     * has no VOD transcoder session. The primary bitrates and codec infos are read before taking
     * the VOD session's lock. Everything after that, from installing the index to adding the last
     * entry, runs while holding that lock.
     */
    public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpContext,String streamName)
    {
		TranscoderVODSession vodSession = this.getTranscoderVODSession();
		
		if (vodSession != null)
		{
			List<TranscoderVODDestination> destinations = vodSession.getVODDestinations();
			List<String> transcoderVODIndexDestinationsOrder = this.getTranscoderVODIndexDestinationsOrder();
			Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = this.getTranscoderVODIndexDestinationsMap();
			HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSmoothStreamerTranscoderVODIndex();
			
			int primaryAudioBitrate = vodSession.getAudioBitrate();
			int primaryVideoBitrate = vodSession.getVideoBitrate();
			MediaCodecInfoAudio primaryCodecInfoAudio = vodSession.getCodecInfoAudio();
			MediaCodecInfoVideo primaryCodecInfoVideo = vodSession.getCodecInfoVideo();
			
			synchronized(vodSession.getLock())
			{
			this.setTranscoderVODIndex(transcoderVODIndex);

			// First pass: keeps at most one candidate of each audio kind, taking the first match
			// of each kind in list order.
			TranscoderVODDestination audioOnlyDestination = null;
			TranscoderVODDestination passThroughPrimaryAudioDestination = null;
			TranscoderVODDestination transcodedPrimaryAudioDestination = null;
				
			int audioOnlyBitrate = 0;
			int primaryPassThroughBitrate = 0;
			int transcodedPrimaryAudioBitrate = 0;
			
			for (TranscoderVODDestination destination : destinations)
			{
				TranscoderStreamDestination streamDestination = destination.getStreamDestination();
				if (streamDestination == null)
					continue;

				TranscoderStreamDestinationAudio audioDestination = streamDestination.getAudio();
				
				if (audioDestination == null || audioDestination.isDisable())
					continue;
				
				// A pass-through audio destination counts only when the source audio has a
				// positive bitrate and known codec info, and then it takes the source bitrate.
				// Otherwise it is skipped.
				if (audioDestination.isPassThrough())
				{
					if (primaryAudioBitrate > 0 && primaryCodecInfoAudio != null)
					{
						// An audio-only destination fills the audio-only slot while that slot is
						// empty. Any other destination, including a second audio-only one, fills
						// the pass-through slot if that slot is still empty.
						if (destination.isAudioOnly() && audioOnlyDestination == null)
						{
							audioOnlyDestination = destination;
							audioOnlyBitrate = primaryAudioBitrate;
						}
						else if (passThroughPrimaryAudioDestination == null)
						{
							passThroughPrimaryAudioDestination = destination;
							primaryPassThroughBitrate = primaryAudioBitrate;
						}
					}
					continue;
				}
			
				// A transcoded audio destination needs a positive target bitrate and codec id 10;
				// any other is ignored.
				if (audioDestination.getBitrate() > 0 && audioDestination.getCodec()==10)
				{
					if (destination.isAudioOnly() && audioOnlyDestination == null)
					{
						audioOnlyDestination = destination;
						audioOnlyBitrate = audioDestination.getBitrate();
					}
					else if (transcodedPrimaryAudioDestination == null)
					{
						transcodedPrimaryAudioDestination = destination;
						transcodedPrimaryAudioBitrate = audioDestination.getBitrate();
					}
				}
			}
			
			// Order of preference: the audio-only destination, then pass-through, then transcoded
			// audio. When none exists a warning naming the stream is logged, audioBitrate stays 0,
			// and no audio entry is added.
			TranscoderVODDestination audioDestination = null;
			int audioBitrate = 0;
			if (audioOnlyDestination != null)
			{
				audioDestination = audioOnlyDestination;
				audioBitrate = audioOnlyBitrate;
			}
			else
			if (passThroughPrimaryAudioDestination != null)
			{
				audioDestination = passThroughPrimaryAudioDestination;
				audioBitrate = primaryPassThroughBitrate;
			}
			else
			if (transcodedPrimaryAudioDestination != null)
			{
				audioDestination = transcodedPrimaryAudioDestination;
				audioBitrate = transcodedPrimaryAudioBitrate;
			}
			else
			{
                WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.getChars(37 * 25, "") + this.getStreamName() + JSON.endsWith("", -41 - 10));
			}
				
			if (audioBitrate > 0)
			{
				// bump the bitrate until it is a key not used yet
				while(true)
				{
					// Example: if 96000 and 96001 are already keys, a 96000 audio entry is stored
					// under 96002. The index and the entry both record that adjusted value.
					if (!transcoderVODIndexDestinationsMap.containsKey(audioBitrate + ""))
					{
						transcoderVODIndex.audioBitrate = audioBitrate;
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex transcoderVODDestinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
						transcoderVODDestinationIndex.setTranscoderVODDestination(audioDestination);
						transcoderVODDestinationIndex.setBitrate(audioBitrate);
						transcoderVODDestinationIndex.isAudio = true;
						transcoderVODIndexDestinationsOrder.add(audioBitrate + "");
						transcoderVODIndexDestinationsMap.put(audioBitrate + "", transcoderVODDestinationIndex);
						break;
					}
						
					audioBitrate++;
				}
			}
				
			// Second pass: each enabled video destination that is not audio-only becomes one video
			// entry, but only if its frame size is known.
			for (TranscoderVODDestination destination : destinations)
			{
				TranscoderStreamDestination streamDestination = destination.getStreamDestination();

				if (streamDestination == null)
					continue;
					
				TranscoderStreamDestinationVideo videoDestination = streamDestination.getVideo();
				
				if (videoDestination == null || videoDestination.isDisable())
					continue;
				
				if (!destination.isAudioOnly())
				{
					int videoBitrate = 0;
					boolean isVideoTranscode = false;
					int videoWidth = 0;
					int videoHeight = 0;
					
					if (videoDestination != null && !videoDestination.isDisable() && !destination.isAudioOnly())
					{
						// Pass-through video takes the source bitrate and display size. Without a
						// positive source bitrate and codec info the destination is skipped. A
						// source with zero display size gets a bitrate here but no entry below.
						if (videoDestination.isPassThrough())
						{
							if (primaryVideoBitrate > 0 && primaryCodecInfoVideo != null)
							{
								videoBitrate += primaryVideoBitrate;
								if (primaryCodecInfoVideo.getDisplayWidth() > 0 && primaryCodecInfoVideo.getDisplayHeight() > 0)
								{
									videoWidth = primaryCodecInfoVideo.getDisplayWidth();
									videoHeight = primaryCodecInfoVideo.getDisplayHeight();
								}
							}
							else
								continue;
						}
						else
						{
							// Transcoded video needs a positive bitrate and codec id 7. Its size
							// comes from the frame size holder's actual width and height, cast to
							// int.
							if (videoDestination.getBitrate() > 0 && videoDestination.getCodec()==7)
							{
								videoBitrate += videoDestination.getBitrate();
								isVideoTranscode = true;
								
								TranscoderVideoFrameSizeHolder videoFrameSizeHolder = destination.getVideoFrameSizeHolder();
								if (videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
								{
	                                videoWidth = (int)videoFrameSizeHolder.getActualWidth();
	                                videoHeight = (int)videoFrameSizeHolder.getActualHeight();
								}
								
							}
							else
								continue;
						}
					}

					// A destination whose width or height is still 0 gets no entry, even when a
					// bitrate was found.
					if (videoWidth > 0 && videoHeight > 0)
                    {
                        while(true)
                        {
                            // Bitrate collisions are bumped the same way as for audio. For
                            // example, with audio stored under 128000, a 128000 video destination
                            // is stored under 128001.
                            if (!transcoderVODIndexDestinationsMap.containsKey(videoBitrate + ""))
                            {
                                HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex transcoderVODDestinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
                                transcoderVODDestinationIndex.setTranscoderVODDestination(destination);
                                transcoderVODDestinationIndex.setBitrate(videoBitrate);
                                transcoderVODDestinationIndex.isVideo = true;
                                transcoderVODDestinationIndex.isVideoTranscode = isVideoTranscode;
                                
                                transcoderVODDestinationIndex.width=videoWidth;
                                transcoderVODDestinationIndex.height=videoHeight;

    							if (isVideoTranscode)
    							{
    								// For transcoded video, the encoder's AVCC configuration is
    								// split into SPS and PPS. These are rebuilt as
    								// start-code-prefixed bytes and hex-encoded into
    								// codecPrivateData. If the data or either part is missing, the
    								// field is left unset.
    								byte[] data = vodSession.getVideoTranscoderAVCCBytes(destination);
    								if (data!=null)
    								{
    									H264CodecConfigParts parts = H264Utils.breakApartAVCC(data, 0, data.length);
    									if (parts !=null && parts.sps!=null && parts.ppss!=null)
    									{
    										// Only the first PPS is used; any further PPS entries
    										// are left out.
    										byte[] pps=parts.ppss.get(0);
    										
    										// 4 byte 1 
    										// parts.sps
    										// 4 byte 1 
    										// pps
    										
    										int codecPrivateLength=4+parts.sps.length+4+pps.length;
    										// Example: a 20-byte SPS and a 4-byte PPS give 4 + 20
    										// + 4 + 4 = 32 bytes. Each 4-byte prefix reads
    										// 0,0,0,1, because a new array starts zeroed and only
    										// its fourth byte is set.
    										byte[] codecPrivate=new byte[codecPrivateLength];
    										int o=0;
    										codecPrivate[o+3]=1;o+=4;
    										System.arraycopy(parts.sps,0,codecPrivate,o,parts.sps.length);o+=parts.sps.length;
    										codecPrivate[o+3]=1;o+=4;
    										System.arraycopy(pps,0,codecPrivate,o,pps.length);o+=pps.length;
    										
    										transcoderVODDestinationIndex.codecPrivateData=BufferUtils.encodeHexString(codecPrivate);
    									}
    								}
    							}
                                
                                transcoderVODIndexDestinationsOrder.add(videoBitrate + "");
                                transcoderVODIndexDestinationsMap.put(videoBitrate + "", transcoderVODDestinationIndex);
                                // The index keeps the largest frame by pixel area; when areas are
                                // equal the earlier frame stays. Example: 1280x720 (921600)
                                // replaces 960x540 (518400).
                                if ((videoWidth*videoHeight)> (transcoderVODIndex.maxWidth*transcoderVODIndex.maxHeight))
                                {
                                	transcoderVODIndex.maxWidth=videoWidth;
                                	transcoderVODIndex.maxHeight=videoHeight;
                                }
                                break;
                            }
                            
                            videoBitrate++;
                        }
                    }
				}
			}
			}
		}
    }
    
    /**
     * Opaque object kept for callers; this class only stores and returns it.
     */
    public Object getPublishData()
    {
        return publishData;
    }

    public void setPublishData(Object publishData)
    {
        this.publishData = publishData;
    }
}
