package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

public interface IHTTPStreamerCupertinoIndex
{
	int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);

	int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem indexItem);

	void close();

	IHTTPStreamerApplicationContext getApplicationContext();

	TimedTextRequest getCaptionRequest();

	MediaCodecInfoAudio getCodecInfoAudio();

	MediaCodecInfoVideo getCodecInfoVideo();

	IHTTPStreamerSession getHttpStreamerSession();

	ID3Frames getID3FramesHeader();

	long getPlayDuration();

	long getPlaySeek();

	long getPlayStart();

	WMSProperties getProperties();

	String getStreamName();

	void indexFile(IHTTPStreamerSession httpSession);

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
}
