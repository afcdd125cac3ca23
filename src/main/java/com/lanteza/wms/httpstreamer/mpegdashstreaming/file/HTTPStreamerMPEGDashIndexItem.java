/*
 * Holds one on-demand MPEG-DASH rendition: its media properties (size, bitrates, timescales, codec
 * and encryption info) and an ordered list of segment sub-items. open() turns the stream name into
 * a file and an extension, gets a media reader for that extension, and keeps the reader only if it
 * implements IMediaReaderMPEGDash. indexFile() then lets that reader fill this item, and close()
 * releases it. The init and chunk getters pick a sub-item by 1-based segment number or by start
 * timecode, refresh the CENC encryption info, and have the reader fill an MPEGDashDashChunk whose
 * first argument is 0 for the media methods, 1 for video and 2 for audio. Every use of the reader
 * goes through mediaReaderLock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{
	protected final static Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
	protected final static String CLASSNAME = "";

	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	/**
	 * Stays at -1 until set; getTrimmedDuration returns it only when there are no sub-items.
	 */
	protected long duration = -1;
	protected long bitrate = 0;
	
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	protected long timescaleVideo = 0;
	/**
	 * These units per second are the divisors in findIndexByTimecode, so the matching one must be
	 * set before any by-time lookup.
	 */
	protected long timescaleAudio = 0;
	protected double frameRate = 0;
	protected int sampleRate = 0;
	
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.getChars(54 - 35, "");
	/**
	 * Segment sub-items in playback order; position i holds segment number i+1 for the chunk
	 * getters.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	protected HTTPStreamerMPEGDashIndex index = null;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected boolean resolvePlayAlias = false;
	protected long playStart  =0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected String vodTranscodeNGRP = null;
	protected String audioLang = null;
	
	protected CencInfo encInfo = null;
	
 	/**
 	 * Null until open() succeeds with a reader that implements IMediaReaderMPEGDash, and set back
 	 * to null by close().
 	 */
 	protected IMediaReaderMPEGDash mediaReader = null;
	/**
	 * Guards every read and write of mediaReader, including the fillChunk calls.
	 */
	protected Object mediaReaderLock = new Object();

	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Appends the item and returns its zero-based position, e.g. 0 for the first item added and 1
	 * for the second.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getItemCount()
	{
		return items.size();
	}
	
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
	{
		// A position at or past the end gives null instead of an exception.
		if (index < items.size())
			return items.get(index);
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
	
	/**
	 * Spans from the first sub-item's start timecode to the last one's stop timecode, e.g. a first
	 * start of 2000 and a last stop of 62000 give 60000.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerMPEGDashIndexItem i0 = items.get(0);
			IHTTPStreamerMPEGDashIndexItem iN = items.get(items.size()-1);
			return iN.getStopTimecode() - i0.getStartTimecode();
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

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	/**
	 * Lets the open reader, if there is one, fill this item from the file. It then looks up
	 * stream-wide encryption info with offset -1; if that info is valid it keeps it and logs the
	 * application, instance and stream names with the key ID.
	 */
	public void indexFile(IHTTPStreamerSession httpSession, String streamName)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		CencInfo encInfo = MPEGDashUtils.getCencInfo(index.appInstance, streamName, httpSession, index, -1L, this.encInfo);
		if (encInfo != null && encInfo.isValid())
		{
			this.encInfo = encInfo;
			String streamNameAndFile = index.appInstance.getApplication().getName()+""+index.appInstance.getName()+""+streamName;
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(JSON.endsWith("", 25 - -31)+streamNameAndFile+Base64.getChars(26 - 38, "")+encInfo.getKID());
		}
	}
	
	/**
	 * Closes and drops the reader under the lock; an exception from the reader's close is logged,
	 * not thrown.
	 */
	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				// If the reader's close throws, this line is skipped and the old reader stays in
				// the field.
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 7 - -11), e);
		}
	}
	
	/**
	 * Replaces any previous reader, then resolves the stream name through play aliases when
	 * resolvePlayAlias is set. It splits off the extension, asks the virtual host's reader list
	 * for a reader of that extension, and initialises and opens it at the application's storage
	 * path. Any exception is logged, and mediaReader stays null.
	 */
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// close() takes mediaReaderLock again; Java monitors are reentrant, so nesting it here
			// does not deadlock.
			if (mediaReader != null)
				close();
			mediaReader = null;
		}
		
		try
		{			
			IApplicationInstance appInstance = index.getAppInstance();

			String contentPath = Base64.getChars(-37 - 9, "");
			
			String streamFile = streamName;
			if (resolvePlayAlias)
				streamFile = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamFile, index.getHttpStreamerSession());

			// A null name, for instance from alias resolution, skips opening and leaves no reader.
			if (streamFile != null)
			{
				// The bare name comes back at [0] and the extension at [1].
				String[] streamFileAndExt = ModuleUtils.decodeStreamExtension(streamFile, contentPath);
				streamFile = streamFileAndExt[0];
				String streamExt = streamFileAndExt[1];

				boolean startQueryFound = streamFile.indexOf(JSON.endsWith("", 51 * 13)) >= 0;
				int startDelim = streamFile.indexOf("");
				if (!startQueryFound && startDelim >= 0)
					streamFile = streamFile.substring(0, startDelim);

				streamExt = streamExt + Base64.getChars(531 / 128, "");

				// A null result means nothing is opened and no error is logged.
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), streamExt);
				if (mediaReader != null)
				{
					// The storage path replaces the initial contentPath before init and open use
					// it.
					contentPath = appInstance.getStreamStoragePath(); // get top Level folder to mount
					mediaReader.init(appInstance, index.getStream(), streamExt, contentPath, streamFile);

					mediaReader.open(contentPath, streamFile);

					// A reader that cannot fill DASH chunks is closed again and an error is
					// logged, so only IMediaReaderMPEGDash instances are stored.
					if (mediaReader instanceof IMediaReaderMPEGDash)
					{
						// The lock covers only the assignment. Opening above runs unlocked, so
						// chunk requests still see a null reader until here.
						synchronized (mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderMPEGDash) mediaReader;
						}
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 5 * 35) + index.getStreamExt() + "" + streamName);
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 93 + 72), e);
		}
	}
	
	/**
	 * Round-robin cursors for findIndexByTimecode, one for video (tracks 0 and 1) and one for
	 * audio (any other track). Each lookup starts just past the previous result.
	 */
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;

	// Searches the items round-robin from the last hit for the one starting at the given timecode
	private long findIndexByTimecode(int trackIndex, long timecode)
	{
		long index = -1;
		long timecodeMS = 0;
		int nextTimecodeIndex = 0;
		int itemCount = items.size();
		if (trackIndex == 1 || trackIndex == 0)
		{
			// Converts track units to milliseconds, e.g. timecode 180000 at timescale 90000 gives
			// 2000.
			timecodeMS = Math.round(timecode * 1000.0 / timescaleVideo);
			nextTimecodeIndex = nextVideoTimecodeIndex;
		}
		else
		{
			timecodeMS = Math.round(timecode * 1000.0 / timescaleAudio);
			nextTimecodeIndex = nextAudioTimecodeIndex;
		}

		// Checks each item at most once, wrapping to 0 after the last one; with no items the loop
		// is skipped and -1 is returned.
		for (int i = 0; i < itemCount; i++)
		{
			IHTTPStreamerMPEGDashIndexItem item = items.get(nextTimecodeIndex);

			long startTimecode = item.getStartTimecode();

			// The cursor moves before the comparison, so after a hit it points at the item after
			// the match.
			nextTimecodeIndex = nextTimecodeIndex == itemCount - 1 ? 0 : nextTimecodeIndex + 1;

			// Only an exact millisecond match counts; any other value gives -1.
			if (startTimecode == timecodeMS)
			{
				// Callers treat this value as a 1-based segment number.
				index = item.getIndex();
				break;
			}
		}

		// The cursor is saved even on a miss; after a full lap it is back where it started.
		if (trackIndex == 1 || trackIndex == 0)
		{
			nextVideoTimecodeIndex = nextTimecodeIndex;
		}
		else
		{
			nextAudioTimecodeIndex = nextTimecodeIndex;
		}

		return index;
	}
	
	/**
	 * Takes a copy of the current key bytes and asks MPEGDashUtils for encryption info at the
	 * given offset (a segment number, or -1 for init chunks). Valid info is attached to the
	 * sub-item. The held info is replaced and logged only when its key bytes differ from the copy.
	 */
	private void applyEncryptionInfo(IHTTPStreamerSession httpSession, String streamName, IHTTPStreamerMPEGDashIndexItem item, long timeCodeOffset)
	{
		byte[] encKey = null;

		if (encInfo != null && encInfo.isValid())
			encKey = encInfo.getEncKeyBytes().clone();
		
		CencInfo encInfo = MPEGDashUtils.getCencInfo(index.appInstance, streamName, httpSession, index, timeCodeOffset, this.encInfo);
		if (encInfo != null && encInfo.isValid())
		{
			item.setEncInfo(encInfo);
			// With no prior valid info encKey is null, so any valid non-null key counts as a
			// change and is logged.
			if(!Arrays.equals(encInfo.getEncKeyBytes(), encKey))
			{
				this.encInfo = encInfo;

				String streamNameAndFile = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + streamName;
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(JSON.endsWith("", 37 + 42) + streamNameAndFile + JSON.endsWith("", 91 + 13) + timeCodeOffset + JSON.endsWith("", 126 + 21) + encInfo.getKID());
			}
		}
	}
		
	/**
	 * Builds the track-0 init chunk (segment -1) from the first sub-item. It returns null when no
	 * reader is open; with no sub-items, get(0) throws inside the try, the error is logged and
	 * null is returned.
	 */
	public MPEGDashDashChunk getMediaInit(IHTTPStreamerSession httpSession, String streamName, int mediaDur)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);
			dashChunk = new MPEGDashDashChunk(0, -1);

			applyEncryptionInfo(httpSession, streamName, indexItem, -1);

			synchronized(mediaReaderLock)
			{
				// fillChunk runs under the lock, so close() cannot drop the reader during the
				// fill.
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, dashChunk);
				else
					dashChunk = null;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 45 * 31), e);
		}
		return dashChunk;
	}
	
	/**
	 * Segment numbers are 1-based: with 10 items, 10 fetches items[9] while 0 and 11 return null.
	 */
	public MPEGDashDashChunk getMediaChunk(IHTTPStreamerSession httpSession, String streamName, int mediaDur, long segNumber)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			if (segNumber > items.size() || segNumber < 1)
				return null;
			
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)segNumber-1);
			dashChunk = new MPEGDashDashChunk(0, segNumber);

			// The segment number is passed as the encryption offset for this chunk.
			applyEncryptionInfo(httpSession, streamName, indexItem, segNumber);

			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, dashChunk);
				else
					dashChunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 45 - -32), e);
		}
		return dashChunk;
	}	

	/**
	 * Works like getMediaChunk, but maps the timestamp to a segment with the video timescale and
	 * cursor; a miss (-1) returns null.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(IHTTPStreamerSession httpSession, String streamName, int mediaDur, long ts)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			long segNumber = findIndexByTimecode(0, ts);
			if (segNumber > items.size() || segNumber < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)segNumber-1);
			dashChunk = new MPEGDashDashChunk(0, segNumber);

			applyEncryptionInfo(httpSession, streamName, indexItem, segNumber);

			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, dashChunk);
				else
					dashChunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 29 * 35), e);
		}
		return dashChunk;
	}	
	
	/**
	 * Same as getMediaInit, but the chunk is for track 1.
	 */
	public MPEGDashDashChunk getVideoInit(IHTTPStreamerSession httpSession, String streamName, int mediaDur)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);
			dashChunk = new MPEGDashDashChunk(1, -1);

			applyEncryptionInfo(httpSession, streamName, indexItem, -1);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, dashChunk);
				else
					dashChunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 55 - 43), e);
		}
		return dashChunk;
	}
	
	/**
	 * Track-1 version of getMediaChunk, with the same 1-based range check.
	 */
	public MPEGDashDashChunk getVideoChunk(IHTTPStreamerSession httpSession, String streamName, int mediaDur, long segNumber)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			if (segNumber > items.size() || segNumber < 1)
				return null;
			
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)segNumber-1);
			dashChunk = new MPEGDashDashChunk(1, segNumber);

			applyEncryptionInfo(httpSession, streamName, indexItem, segNumber);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, dashChunk);
				else
					dashChunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.getChars(198 / 52, ""), e);
		}
		return dashChunk;
	}	

	/**
	 * Shares the video cursor with getMediaChunkByTime, so lookups from either method move it.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(IHTTPStreamerSession httpSession, String streamName, int mediaDur, long ts)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			long segNumber = findIndexByTimecode(1, ts);
			if (segNumber > items.size() || segNumber < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)segNumber-1);
			dashChunk = new MPEGDashDashChunk(1, segNumber);

			applyEncryptionInfo(httpSession, streamName, indexItem, segNumber);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, dashChunk);
				else
					dashChunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 1499 / 230), e);
		}
		return dashChunk;
	}	

	/**
	 * Builds the track-2 init chunk from the first sub-item, with the same null cases as
	 * getMediaInit.
	 */
	public MPEGDashDashChunk getAudioInit(IHTTPStreamerSession httpSession, String streamName, int mediaDur)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);
			dashChunk = new MPEGDashDashChunk(2, -1);
			
			applyEncryptionInfo(httpSession, streamName, indexItem, -1);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, dashChunk);
				else
					dashChunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.getChars(581 / 180, ""), e);
		}
		return dashChunk;
	}
	
	/**
	 * Track-2 segment by 1-based number; out-of-range values return null.
	 */
	public MPEGDashDashChunk getAudioChunk(IHTTPStreamerSession httpSession, String streamName, int mediaDur, long segNumber)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			if (segNumber > items.size() || segNumber < 1)
				return null;
			
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)segNumber-1);
			dashChunk = new MPEGDashDashChunk(2, segNumber);

			applyEncryptionInfo(httpSession, streamName, indexItem, segNumber);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, dashChunk);
				else
					dashChunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.getChars(11 * 57, ""), e);
		}
		return dashChunk;
	}	
	
	/**
	 * Uses the audio timescale and cursor, so ts must be in audio track units.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(IHTTPStreamerSession httpSession, String streamName, int mediaDur, long ts)
	{
		MPEGDashDashChunk dashChunk = null;
		try
		{
			long segNumber = findIndexByTimecode(2, ts);
			if (segNumber > items.size() || segNumber < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)segNumber-1);
			dashChunk = new MPEGDashDashChunk(2, segNumber);

			applyEncryptionInfo(httpSession, streamName, indexItem, segNumber);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, dashChunk);
				else
					dashChunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.getChars(94 + 43, ""), e);
		}
		return dashChunk;		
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

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}
	
	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	/**
	 * Returns the held timed-text request object; the setter replaces it.
	 */
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest captionRequest)
	{
		this.timedTextRequest = captionRequest;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getAudioLang()
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}
}
