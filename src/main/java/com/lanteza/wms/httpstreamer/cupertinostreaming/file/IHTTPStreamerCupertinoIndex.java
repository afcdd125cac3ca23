/*
 * Describes the per-session index of a file served over Cupertino HTTP streaming, from which
 * playlists and chunks are produced. init takes the application context, session, request path,
 * stream name and extension, play start, duration and seek, the caption request and the VOD
 * transcode value. Index items and key-frame-only items are added through addIndexItem and
 * addIndexKeyFrameItem and read back by position with getIndexItem and getIndexKeyFrameItem,
 * counted by getIndexCount and getIndexKeyFrameCount. Playlists, subtitle lists and chunks are
 * requested per rendition, and close ends its use.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);

	int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem indexItem);

	void close();

	IHTTPStreamerApplicationContext getApplicationContext();

	int getAudioBitrate();

	ITimedTextProviderCEA608 getCEA608CaptionProvider();

	TimedTextRequest getCaptionRequest();

	/**
	 * The same rendition, offset and key-frame flag go to fillChunk, which also takes the index
	 * item the chunk is built from.
	 */
	LiveStreamPacketizerCupertinoChunk getChunk(String name, CupertinoStreamingRendition rendition, long msOffset, boolean upgradeToKeyFrameChunk);

	MediaCodecInfoAudio getCodecInfoAudio();

	MediaCodecInfoVideo getCodecInfoVideo();

	/**
	 * Each codec string is built in the format that codecStringFormatId selects, for audio, video
	 * or both.
	 */
	String getCodecsAudioStr(int codecStringFormatId);

	String getCodecsStr(int codecStringFormatId);

	String getCodecsVideoStr(int codecStringFormatId);

	CupertinoEncInfo getEncInfo();

	IHTTPStreamerSession getHttpStreamerSession();

	int getID3Bitrate(CupertinoStreamingRendition rendition);

	ID3Frames getID3FramesHeader();

	int getKeyFrameOnlyBitrate();

	long getPlayDuration();

	long getPlaySeek();

	long getPlayStart();

	String getPlaylistStr(CupertinoStreamingRendition rendition);

	WMSProperties getProperties();

	String getResolutionStr();

	List<Long> getStreamBitrates();

	String getStreamName();

	/**
	 * One of two overloads that map a bitrate to a stream name; this one also takes a playlist
	 * item key and value.
	 */
	String getStreamNameByBitrate(long bitrate, String httpPlaylistItemKey, String httpPlaylistItemValue);

	List<String> getStreamNames();

	/**
	 * Raw stream names, next to the list getStreamNames returns.
	 */
	List<String> getStreamNamesRaw();

	String getSubtitleChunk(String name, String subDir, boolean keyFrameOnly);

	String getSubtitlelistStr(String subtitleChunkListSuffix, HTTPStreamerAdapterCupertinoStreamer.RequestInfo reqinfo);

	int getVideoBitrateAverage();

	int getVideoBitratePeak();

	ITimedTextProviderWebVTT getWebVTTCaptionProvider();

	void indexFile(IHTTPStreamerSession httpSession);

	/**
	 * Play start, duration and seek can also be changed after init through their setters.
	 */
	void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String requestPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);

	boolean isCreateKeyFrameOnlyPlaylist();

	boolean isReloadMediaList();

	void open();

	void setAudioBitrate(int audioBitrate);

	void setAudioCodec(int audioCodec);

	void setDuration(double duration);

	void setKeyFrameOnlyBitrate(int keyFrameOnlyBitrate);

	void setStreamMode(int streamMode);

	void setVideoBitrateAverage(int videoBitrateAverage);

	void setVideoBitratePeak(int videoBitratePeak);

	String getStreamNameByBitrate(long bitrate);

	void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long msOffset, boolean upgradeToKeyFrameChunk);

	int getIndexCount();

	int getIndexKeyFrameCount();

	IHTTPStreamerCupertinoIndexItem getIndexItem(int index);

	IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index);

	String getTitleStr();

	void setTitleStr(String titleStr);

	/**
	 * Encryption is asked for separately for normal and key-frame-only output, each with its own
	 * info and key URL.
	 */
	boolean isDoEncryption();

	boolean isDoKeyFrameEncryption();

	CupertinoEncInfo getEncKeyFrameInfo();

	String getEncURL();

	String getEncKeyFrameURL();

	int getStreamMode();

	int getAudioCodec();

	/**
	 * ID3 frames come as header and footer pairs, one pair for the stream and one for audio.
	 */
	ID3Frames getID3FramesFooter();

	ID3Frames getID3FramesHeaderAudio();

	ID3Frames getID3FramesFooterAudio();

	double getDuration();

	void setPlayStart(long playStart);

	void setPlayDuration(long playDuration);

	/**
	 * The caption request given to init, and the WebVTT and CEA-608 caption providers, can each be
	 * replaced through a setter.
	 */
	void setCaptionRequest(TimedTextRequest timedTextRequest);

	void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProviderWebVTT);

	void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProviderCEA608);

	String getVODTranscodeNGRP();

	/**
	 * Replaces the VOD transcode value first passed to init.
	 */
	void setVODTranscodeNGRP(String vodTranscodeNGRP);

	boolean isUseWebVTTForVODCaptions();

	void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions);

	void setPlaySeek(long playSeek);
}
