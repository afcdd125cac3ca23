/*
 * Represents one source file at one bitrate in a Smooth Streaming index, with its media info,
 * codec info, fragment maps and play range. The file is read through a smooth-streaming media
 * reader that open() picks by file extension and that close() releases. The fragment getters
 * delegate to that reader. open() must succeed before the fragment getters return anything;
 * otherwise they return null. All access to the two reader references goes through
 * mediaReaderLock, so open, close, isOpen and the getters can run on different threads.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;

	protected String streamName = null;
	protected String streamExt = null;

	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	protected int entryType = 9;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Fragment maps keyed by a long and kept in key order. They stay null until a setter supplies
	 * them.
	 */
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;

	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader. Both refer to the same reader object, seen through two
	 * interfaces, and are always set or cleared together.
	 */
	protected Object mediaReaderLock = new Object();

	protected int index = 0;

	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Two entries match when their stream names and extensions are equal; bitrate is ignored, so
	 * different bitrates of one file count as the same file. Returns false if this entry's name or
	 * extension is null. The argument must be non-null, because its fields are read directly.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry)
	{
		if (this.streamName == null)
			return false;
		if (this.streamExt == null)
			return false;
		if (!this.streamName.equals(streamerIndexEntry.streamName))
			return false;
		if (!this.streamExt.equals(streamerIndexEntry.streamExt))
			return false;
		return true;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Closes the reader and then clears both references under the lock. Afterwards isOpen() is
	 * false and the fragment getters return null. An exception from the reader's own close is
	 * ignored, so the references are still cleared. Any other failure is logged.
	 */
	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						baseReader.close();
					}
					catch (Exception e)
					{}
				}
				baseReader = null;
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.getChars(61, ""), e);
		}
	}
	
	/**
	 * True only between a successful open() and the next close().
	 */
	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized (mediaReaderLock)
		{
			isOpen = mediaReader != null;
		}
		return isOpen;		
	}

	/**
	 * Builds the reader in local variables and stores it in the fields under the lock only after
	 * init, open and indexEntry have all returned. Other threads therefore never see a reader that
	 * is only partly set up. The version numbers are passed to the reader before it is
	 * initialised.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
		try
		{
			String streamName = getStreamName();
			String streamExt = getStreamExt();

			IMediaReader baseReader = null;
			IMediaReaderSmoothStreamer mediaReader = null;

			// create a stream object for the reader
			MediaStreamMap streams = appInstance.getStreams();
			// A fresh stream that is not connected to any source, named after this entry, is
			// created on every call. It stays in the field even if no reader is found.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpSession);

			// The reader is looked up by a name made of the file extension plus a fixed suffix.
			String mediaReaderName = this.streamExt + Base64.getChars(315, "");

			// get an instance of the mediaReader based on the ext
			IMediaReader tmpReader = null;
			tmpReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderName);
			// Only a reader that also implements the smooth-streaming interface is used. Any other
			// result, or none, leaves the fields null.
			if (tmpReader != null && tmpReader instanceof IMediaReaderSmoothStreamer)
			{
				String storageDir = appInstance.getStreamStoragePath();

				// initialize the reader with the storage path and the stream name
				baseReader = tmpReader;
				mediaReader = ((IMediaReaderSmoothStreamer) baseReader);

				mediaReader.setSmoothVideo(isVideo);
				mediaReader.setSmoothAudio(isAudio);
				mediaReader.setSmoothStreamingMediaMajorVersion(majorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(minorVersion);
				mediaReader.setHttpStreamerSession(httpSession);
				mediaReader.init(appInstance, stream, mediaReaderName, storageDir, streamName);
				mediaReader.open(storageDir, streamName);
				mediaReader.indexEntry(this);
				
				// The bitrates are read after the reader has been opened and given this entry, so
				// any values set during those calls are the ones passed on. A zero bitrate leaves
				// that track out of the transcoder session.
				TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
				if (transcoderVODSession != null)
				{
					if (entryBitrateAudio > 0)
						transcoderVODSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
						
					if (entryBitrateVideo > 0)
						transcoderVODSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);
				}
				
				synchronized (mediaReaderLock)
				{
					this.baseReader = baseReader;
					this.mediaReader = mediaReader;
				}
			}

			// if the reader failed to get opened, don't try it again
			boolean notOpened;
			// An exception thrown earlier is caught below and skips this block, so the video and
			// audio flags are cleared only when open ran to here without a reader.
			synchronized (mediaReaderLock)
			{
				notOpened = this.mediaReader == null;
			}
			if (notOpened)
			{
				// Clearing both flags marks this entry as carrying neither track after a failed
				// open.
				this.setVideo(false);
				this.setAudio(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.getChars(109, ""), e);
		}
	}

	/**
	 * Keeps only the first fragment of the list, with the same buffer and offset but 8 bytes
	 * shorter. For example, a first fragment of 100 bytes at offset 20 becomes 92 bytes at offset
	 * 20. Every other fragment is dropped. An empty list, or a first fragment of 8 bytes or fewer,
	 * gives an empty list.
	 */
	private final PacketFragmentList stripFragmentHeader(PacketFragmentList fragmentList)
	{
		PacketFragmentList outList = new PacketFragmentList();
		List fragList = fragmentList.getFragments();
		if (fragList.size() > 0)
		{
			IPacketFragment fragment = (IPacketFragment) fragList.get(0);
			if (fragment.getLen() > 8)
			{
				outList.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen() - 8));
			}
		}
		return outList;
	}

	/**
	 * Returns null when the entry is not open or the reader finds nothing. The header is stripped
	 * outside the lock by replacing the fragmentList field of the object the reader returned.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(long ts, int logicalFragmentNumber, boolean stripHeader)
	{
		SmoothStreamerFileFragmentList fragmentList = null;
		
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				fragmentList = mediaReader.getAudioFragment(this, ts, logicalFragmentNumber);			
		}
		
		if (fragmentList != null && stripHeader)
		{
			fragmentList.fragmentList = stripFragmentHeader(fragmentList.fragmentList);
		}
		return fragmentList;
	}

	/**
	 * Video counterpart of getAudioFragment, with the same null and strip rules.
	 */
	public SmoothStreamerFileFragmentList getVideoFragment(long ts, int logicalFragmentNumber, boolean stripHeader)
	{
		SmoothStreamerFileFragmentList fragmentList = null;
		
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				fragmentList = mediaReader.getVideoFragment(this, ts, logicalFragmentNumber);			
		}

		if (fragmentList != null && stripHeader)
		{
			fragmentList.fragmentList = stripFragmentHeader(fragmentList.fragmentList);
		}
		return fragmentList;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		// An empty string is stored as null, so the getter never returns an empty playlist
		// bitrate.
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}
	
	public int getEntryType()
	{
		return entryType;
	}
	
	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

	/**
	 * Created with the entry and never replaced, so callers fill them in place. open() passes
	 * these same objects to a transcoder session.
	 */
	public MediaCodecInfoVideo getCodecInfoVideo()
    {
    	return codecInfoVideo;
    }

	public MediaCodecInfoAudio getCodecInfoAudio()
    {
    	return codecInfoAudio;
    }

	public String getVODTranscodeNGRP()
    {
    	return vodTranscodeNGRP;
    }

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
    {
    	this.vodTranscodeNGRP = vodTranscodeNGRP;
    }
	
}
