/*
 * Describes one source media file: dimensions, bitrates, codec details and metadata, plus the
 * ordered list of chunk index items built for it. open() picks a media reader by the stream's
 * extension and keeps it only if it implements IMediaReaderSanJose. indexFile() lets that reader
 * fill this item's data and list, and passes the codec info to a VOD transcoder session.
 * getChunk() then asks the reader to fill a chunk for a 1-based chunk number. mediaReaderLock
 * guards the reader across these calls and close(). Without a successful open(), indexing does
 * nothing and getChunk returns null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class holds the list of index items for a source video/audio file
 * and fills chunks from it through an IMediaReaderSanJose
 *
 *
 */
public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected byte[] metaDataBytes = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected int audioBitrate = -1;
	protected int videoBitrate = -1;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = JSON.endsWith("", 440/122);	
	/**
	 * Chunk index items in playback order; a position in this list is the 1-based chunk number
	 * minus one.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Monitor for every read and write of mediaReader.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	protected boolean resolvePlayAlias = false;
	
	protected long playStart=0;
	protected long playDuration=-1;
	protected long playSeek=0;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Returns the 0-based position of the added item, for example 0 for the first add.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int chunkNum)
	{
		// A number at or past the end returns null. A negative number is not checked and makes
		// ArrayList.get throw.
		if (chunkNum<items.size())
			return items.get(chunkNum);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}
	
	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}
		
	public int getWidth()
	{
		return width;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getTrimmedDuration()
	{
		// Span from the first item's start to the last item's stop, for example 2000 to 62000
		// gives 60000. With no items it falls back to duration, which is -1 unless it was set.
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
			return (lastItem.getStopTimecode() - firstItem.getStartTimecode());
		}
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized(mediaReaderLock)
		{
			// With no open reader, nothing is indexed, but the transcoder session below is still
			// updated.
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		// httpStreamerSession must be non-null here.
		TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
		if (vodSession != null)
		{
			// Bitrates start at -1, so codec info is passed on only after indexing or a setter has
			// stored a positive value.
			if (audioBitrate > 0)
				vodSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if (videoBitrate > 0)
				vodSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
	}

	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
				{
					mediaReader.close();
				}
				mediaReader = null;
			}
		}
		catch (Exception e)
		{ 
			// A failure while closing is logged and not rethrown. mediaReader is cleared only if
			// the exception comes after that step.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.endsWith("", 1063/222), e); 
		}
	}
	
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// close() takes mediaReaderLock again; Java monitors are reentrant, so the nested lock
			// does not block.
			if (mediaReader != null)
				close();
			mediaReader = null;
		}
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String ext = JSON.endsWith("", -26-1);
			
			String url = streamName;
			
			// Alias resolution is off by default, so streamName is used as the location unless
			// setResolvePlayAlias(true) was called.
			if (resolvePlayAlias)
				url = ((ApplicationInstance)appInstance).internalResolvePlayAlias(url, index.getHttpStreamerSession());
			
			if (url != null)
			{
				String[] parts = ModuleUtils.decodeStreamExtension(url,ext);
				
				url = parts[0];
				String extension = parts[1];
				
				boolean hasMarker = (url.indexOf(JSON.endsWith("", 120-86)) >= 0);
				int idx = url.indexOf("");
				
				// Without the marker, cut the name at the separator
				if (!hasMarker && idx >= 0)
				{
					String suffix = url.substring(idx+1);
					url = url.substring(0,idx);
				}
				
				// The reader name is the decoded extension followed by a fixed suffix, so each
				// extension maps to its own reader entry.
				String mediaReaderName = extension+Base64.getChars(1-(-55), "");
	
				IMediaReader reader = MediaReaderFactory.getInstance(appInstance,appInstance.getStreams().getVHost().getMediaReaders(),mediaReaderName);
				
				if (reader != null)
				{
					String storagePath = appInstance.getStreamStoragePath();
					// The reader is initialised and opened outside the lock, and it is published
					// to mediaReader only after both steps succeed.
					reader.init(appInstance,index.getStream(),mediaReaderName,storagePath,url);
					reader.open(storagePath, url);
					
					if (reader instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							mediaReader = (IMediaReaderSanJose)reader; 
						}
					}
					else
					{
						// A reader without the IMediaReaderSanJose methods cannot index or fill
						// chunks, so it is closed, an error is logged, and mediaReader stays null.
						reader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.getChars(45*47, "")+index.getStreamExt()+""+streamName);
					}
				}
			}
		}
		catch(Exception e)
		{ 
			// Any failure while finding or opening the reader is logged, and mediaReader stays
			// null.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.endsWith("", 21*59), e); 
		}
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber, int traceFlags)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			// Chunk numbers are 1-based: chunk 1 reads items[0]. Chunk 0 gives position -1, and
			// items.get then throws, which is logged below and returns null.
			int pos = (int)(chunkNumber-1);
			// Numbers past the list return null without touching the reader.
			if (pos < items.size())
			{
			
				IHTTPStreamerSanJoseIndexItem indexItem = items.get(pos);
				chunk = new LiveStreamPacketizerSanJoseChunk(pos);
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
					{
						mediaReader.fillChunk(this,indexItem,chunk,traceFlags);
					}
					else
					{
						// A closed or never-opened reader yields null rather than an empty chunk.
						chunk = null;
					}
				}
				
				if (chunk != null)
				{
					// The MDAT header is added after filling, outside the lock, and only to a
					// chunk that was filled.
					chunk.addMDATHeader();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.endsWith("", 1032/152), e);
		}
		return chunk;
	}


	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth() 
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) 
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() 
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) 
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return this.codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return this.codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public byte[] getMetaDataBytes()
	{
		return metaDataBytes;
	}

	public void setMetaDataBytes(byte[] metaDataBytes)
	{
		this.metaDataBytes = metaDataBytes;
	}
}
