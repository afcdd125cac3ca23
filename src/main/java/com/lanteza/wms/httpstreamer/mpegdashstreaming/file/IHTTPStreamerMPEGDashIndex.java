/*
 * Declares a DASH index over a file or stream. init receives the application context, session,
 * file path, extension, stream name, play range, timed text request and a transcode group name.
 * open and indexFile prepare the index. It then serves manifests, segments by chunk id, stream
 * names and bitrates, which it can map back to stream names, and close releases it.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerMPEGDashIndex
{
	void close();

	List<Long> getBitratesLongs();

	List<String> getBitratesStrings();

	/**
	 * Looks up one segment by its chunk id. The returned chunk carries its own type, index and
	 * timing.
	 */
	MPEGDashDashChunk getChunk(MPEGDashChunkId id);

	IHTTPStreamerSession getHttpStreamerSession();

	/**
	 * Both integers are passed through to the index. The result wraps the manifest text built for
	 * them.
	 */
	MPEGDashProfileManifest getManifest(int profile, int queryType);

	int getNumStreams();

	WMSProperties getProperties();

	String getStreamName();

	List<String> getStreamNames();

	boolean indexFile(IHTTPStreamerSession httpSession, String readExtension);

	void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String filePath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);

	void open();

	List<String> getStreamNamesRaw();

	List<String> getBitratesAudio();

	List<String> getBitratesVideo();

	String bitrateStrToStreamName(String bitrate);

	String bitrateAudioStrToStreamName(String bitrate);

	String bitrateVideoStrToStreamName(String bitrate);
}
