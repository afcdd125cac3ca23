/*
 * Turns a stored media file into an HLS (Cupertino) index and fills its chunks on request, with
 * optional encryption and ID3 header and footer frames. init builds a disconnected stream named
 * for the file and reads the encryption settings, open attaches a media reader for the file's
 * extension, indexFile has that reader build the item lists and then gives each item its
 * encryption info, and fillChunk has the reader write one chunk. The reader reference is shared
 * across these calls and is only read or replaced while holding lock, so close or a second open
 * cannot swap it out during a fill or index pass.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase 
{
	/**
	 * Stays null until open finds a reader that implements IMediaReaderCupertino; while null,
	 * fillChunk and indexFile skip the reader step but still run their other steps.
	 */
	private IMediaReaderCupertino mediaReader = null;
	/**
	 * Guards every read and write of mediaReader. Java monitors are reentrant, so open can call
	 * close while already holding it.
	 */
	private Object lock = new Object();
	private String encKeyPrefix = null;
	private String encKeyUrl = null;
	/**
	 * Non-audio renditions use this pair of header and footer frames, and audio-only renditions
	 * use the pair declared below; fillChunk and getID3Bitrate both choose between them with the
	 * same rule.
	 */
	private ID3Frames headerFrames = new ID3Frames();
	private ID3Frames footerFrames = new ID3Frames();
	private ID3Frames headerFramesAudio = new ID3Frames();
	private ID3Frames footerFramesAudio = new ID3Frames();
	private boolean encryptionEnabled = false;
	private String basePath = null;
	
	public HTTPStreamerCupertinoIndexFile()
	{
		super();
	}
	
	/**
	 * Steps run in a fixed order: start notification, frame choice, encryptor setup, reader fill,
	 * whole-chunk encryption, encryptor close, end notification. The encryptor is closed before
	 * the end notification, so listeners never see it open.
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long offset, boolean isDVREndRecording)
	{
		boolean isAudioOnly = rendition.isAudioOnly();
		boolean isVideoOnly = rendition.isVideoOnly();
		boolean isKeyFramesOnlyPlaylist = rendition.isKeyFrameOnly();

		HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		cupertinoAppContext.notifyVODListenerOnFillChunkStart(this, indexItem, chunk, rendition);
		
		ID3Frames id3FramesHeader = null;
		ID3Frames id3FramesFooter = null;
		if (isAudioOnly)
		{
			id3FramesHeader =headerFramesAudio;
			id3FramesFooter =footerFramesAudio;
		}
		else
		{
			id3FramesHeader =headerFrames;
			id3FramesFooter =footerFrames;			
		}

		// An item with no encryption info gets no encryptor, so the reader writes plain data and
		// the encryption steps below are skipped.
		ICupertinoEncryptor encryptor = null;
		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null)
		{
			// When module-driven encryption is on, the hook may update the item's info for this
			// chunk before the encryptor is built from it. Key-frame-only playlists pass a
			// different code than normal ones.
			if (encryptionEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndexForPlaylist(), isKeyFramesOnlyPlaylist ? 6 : 3);

			// The encryptor is named by joining the application context, stream name and absolute
			// chunk index, but initialised with the chunk's index within the playlist.
			encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo, appContext.getAppInstance().getContextStr()+""+stream.getName()+""+chunk.getChunkIndex());
			encryptor.init(encInfo, chunk.getChunkIndexForPlaylist());
		}

		synchronized(lock)
		{
			if (mediaReader != null)
				mediaReader.fillChunk(cupertinoAppContext, this, indexItem, chunk, rendition, offset, id3FramesHeader, id3FramesFooter, encryptor, isDVREndRecording);
		}

		// Some encryptors work on samples while the reader fills the chunk; only chunk encryptors
		// need this second pass over the finished chunk.
		if (encryptor != null && encryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		
		if (encryptor != null)
			encryptor.close();

		cupertinoAppContext.notifyVODListenerOnFillChunkEnd(this, indexItem, chunk, rendition);
	}


	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String basePath, String streamExt, String streamName, long chunkMillis, long playlistDVRWindowDuration, long maxPlaylistSize, TimedTextRequest ttRequest, String allQueryParams)
	{
		// The base class must run first, because appInstance and the inherited fields used below
		// are only available after it.
		super.init(appContext, httpStreamerSession, basePath, streamExt, streamName, chunkMillis, playlistDVRWindowDuration, maxPlaylistSize, ttRequest, allQueryParams);
		
		MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream carrying just the file's name and extension is enough here; open
		// later uses its stream map to reach the application instance, vhost readers and storage
		// path.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		this.basePath = basePath;
		WMSProperties httpStreamerProperties = appContext.getProperties();
		WMSProperties appProperties = appInstance.getProperties();

		// Each setting is read from the HTTP streamer properties first and then from the
		// application properties, which win when present; the earlier value is the default each
		// time, so with neither set the field keeps its initial value.
		encKeyPrefix = httpStreamerProperties.getPropertyStr(Base64.getChars(703 / 107, ""), encKeyPrefix);
		encKeyPrefix = appProperties.getPropertyStr(JSON.endsWith("", 688 / 177), encKeyPrefix);
		
		encKeyUrl = httpStreamerProperties.getPropertyStr(Base64.getChars(28 + 20, ""), encKeyUrl);
		encKeyUrl = appProperties.getPropertyStr(Base64.getChars(1279 / 244, ""), encKeyUrl);
		
		encryptionEnabled = httpStreamerProperties.getPropertyBoolean(JSON.endsWith("", 727 / 121), encryptionEnabled);
		encryptionEnabled = appProperties.getPropertyBoolean(Base64.getChars(1385 / 199, ""), encryptionEnabled);
	}
	
	/**
	 * Must run after open, since the reader indexes this object only when one is attached.
	 * Encryption info is then resolved from one of three sources: the module hook when
	 * encryptionEnabled is set, the vhost key when a key prefix is configured, and otherwise the
	 * packetizer utilities.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(lock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		String streamKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		//Setup the transcoder to the source's audio/video track info if available
		TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
		// Source audio and video info is passed on only when the matching bitrate is positive, so
		// a file without that track leaves the transcoder as it was.
		if (transcoderVODSession!=null)
		{
			if (audioBitrate>0)
				transcoderVODSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if (videoBitrateAverage>0)
				transcoderVODSession.setSourceVideoInfo(codecInfoVideo, videoBitrateAverage);
		}

		if (encryptionEnabled)
		{
			CupertinoEncInfo tmpEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, tmpEncInfo, -1L, 1);			
			// Hook output is adopted only when it comes back valid; otherwise encInfo keeps
			// whatever it held before.
			if (tmpEncInfo.isValid())
			{
				tmpEncInfo.setEncMethodIfNotSet();
				encInfo = tmpEncInfo;
			}
			
			if (isCreateKeyFrameOnlyPlaylist())
			{
				CupertinoEncInfo tmpEncKeyFrameInfo = new CupertinoEncInfo();
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, tmpEncKeyFrameInfo, -1L, 4);			
				if (tmpEncKeyFrameInfo.isValid())
				{
					tmpEncKeyFrameInfo.setEncMethodIfNotSet();
					encKeyFrameInfo = tmpEncKeyFrameInfo;
				}
			}
		}
		else if (encKeyPrefix != null)
		{
			// If the vhost has no key for this stream, neither encInfo nor encKeyFrameInfo is set
			// here.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				if (httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);				

				String encKeyURL = encKeyPrefix;
				if (!encKeyURL.endsWith(""))
					encKeyURL = encKeyURL + "";
							
				encKeyURL = encKeyURL + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + httpSession.getStreamExt() + "" + httpSession.getStreamName() + JSON.endsWith("", 969 / 170)
						+ Base64.getChars(-64 - 30, "") + JSON.endsWith("", 73 - 5)
						+ JSON.endsWith("", -32 - -51) + JSON.endsWith("", 11 + 32)
						+ Base64.getChars(61 * 51, "");
				// The normal and key-frame playlists get separate info objects built from the same
				// key and URL.
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyURL);
				encInfo.setInternal(true);
				encKeyFrameInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyURL);
				encKeyFrameInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			encKeyFrameInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}

		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null) 
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(-48 - -37, "")+streamKey+Base64.getChars(1329 / 209, "")+encInfo.getEncKey().substring(28)+JSON.endsWith("", 12 - 61)+encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || encInfo.getEncMethod() == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY || encInfo.getEncMethod() == CupertinoEncInfo.METHOD_SAMPLE_PLAYREADY)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(30 + 123, "")+streamKey+JSON.endsWith("", 207 / 65)+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}
		
		
		// Each item gets the most recent accepted info. If the hook returns key A for items 0 to 2
		// and key B from item 3 on, items 0 to 2 share one object and items 3 onward share
		// another, because an equal result never replaces lastEncInfo.
		Iterator<IHTTPStreamerCupertinoIndexItem> items = this.items.iterator();
		CupertinoEncInfo lastEncInfo = encInfo;
		long ndx = 0;
		while(items.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = items.next();
			if (encryptionEnabled)
			{
				CupertinoEncInfo tmpEncInfo = null;
				// The hook always gets a fresh copy, so it cannot change the shared encInfo or the
				// info already given to earlier items.
				if (encInfo == null)
					tmpEncInfo = new CupertinoEncInfo();
				else
					tmpEncInfo = encInfo.clone();
				
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, tmpEncInfo, ndx, 2);
				// ndx counts every item in the main list, including items whose hook result is
				// rejected.
				ndx++;
				if (tmpEncInfo.isValid() && !tmpEncInfo.equals(lastEncInfo))
				{
					tmpEncInfo.setEncMethodIfNotSet();
					lastEncInfo = tmpEncInfo;
				}
			}
			indexItem.setEncInfo(lastEncInfo);
		}

		// The key-frame list repeats the same per-item process, starting from encKeyFrameInfo and
		// using its own counter and hook code.
		if (isCreateKeyFrameOnlyPlaylist())
		{
			Iterator<IHTTPStreamerCupertinoIndexItem> keyFrameItems = itemKeyFrames.iterator();
			lastEncInfo = encKeyFrameInfo;
			ndx = 0;
			while(keyFrameItems.hasNext())
			{
				IHTTPStreamerCupertinoIndexItem indexItem = keyFrameItems.next();
				if (encryptionEnabled)
				{
					CupertinoEncInfo tmpEncKeyFrameInfo = null;
					if (encKeyFrameInfo == null)
						tmpEncKeyFrameInfo = new CupertinoEncInfo();
					else
						tmpEncKeyFrameInfo = encKeyFrameInfo.clone();
					
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, tmpEncKeyFrameInfo, ndx, 5);
					ndx++;
					if (tmpEncKeyFrameInfo.isValid() && !tmpEncKeyFrameInfo.equals(lastEncInfo))
					{
						tmpEncKeyFrameInfo.setEncMethodIfNotSet();
						lastEncInfo = tmpEncKeyFrameInfo;
					}
				}
				indexItem.setEncInfo(lastEncInfo);
			}
		}	
	}
	
	@Override
	public void close()
	{
		// The base class is closed before the reader, and an exception from the reader's close is
		// logged instead of thrown.
		super.close();
		try
		{
			synchronized(lock)
			{
				if (mediaReader != null) 
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.getChars(-44 - 22, ""), e);
		}
	}

	@Override
	public void open()
	{
		// Any reader left from an earlier open is closed and dropped before a new one is looked
		// up, so at most one reader is attached at a time.
		super.open();
		synchronized(lock)
		{
			if (mediaReader != null) 
				close();
			mediaReader = null;
		}
		
		try
		{
			// The reader is looked up by a scheme made from the stream extension plus a fixed
			// suffix.
			String scheme = streamExt+Base64.getChars(38 + 108, "");
			IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), scheme);
			if (reader != null)	
			{			
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String rootDir = appInstance.getStreamStoragePath();

				reader.init(appInstance, stream, scheme, rootDir, streamName);
				reader.open(rootDir, streamName);

				// Only readers that can fill Cupertino chunks are kept; any other reader is closed
				// again right away, and mediaReader stays null.
				if (reader instanceof IMediaReaderCupertino)
				{
					synchronized(lock)
					{
						mediaReader = (IMediaReaderCupertino)reader;
					}
				}
				else
				{
					reader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.getChars(-28 + 92, "")+streamExt+""+streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.getChars(27 - -3, ""), e);
		}
	}

	/**
	 * Adds the bitrate overhead of the chosen ID3 header and footer frames. For example, 1000
	 * bytes of header frames with chunkDurationTarget 10000 add 1000*8*1000/10000 = 800. A
	 * non-positive target adds nothing, so the result is 0.
	 */
	@Override
	public int getID3Bitrate(CupertinoStreamingRendition rendition)
	{
		int bitrate = 0;
		boolean isAudioOnly = rendition.isAudioOnly();
		boolean isVideoOnly = rendition.isVideoOnly();
		ID3Frames id3FramesHeader = null;
		ID3Frames id3FramesFooter = null;
		if (isAudioOnly)
		{
			id3FramesHeader =headerFramesAudio;
			id3FramesFooter =footerFramesAudio;
		}
		else
		{
			id3FramesHeader =headerFrames;
			id3FramesFooter =footerFrames;			
		}
		if (chunkDurationTarget>0)
			bitrate += id3FramesHeader.getSize()*8L*1000L/chunkDurationTarget;
		if (chunkDurationTarget>0)
			bitrate += id3FramesFooter.getSize()*8L*1000L/chunkDurationTarget;
		return bitrate;
	}

	/**
	 * These four getters return the live frame objects rather than copies, so callers that change
	 * them also change what fillChunk and getID3Bitrate use.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return headerFrames;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return footerFrames;
	}
	
	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return headerFramesAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return footerFramesAudio;
	}
}
