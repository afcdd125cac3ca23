/*
 * Declares an HDS index over a file or stream. init receives the context, session, path,
 * extension, name, play range, timed text request and transcode group name, and open and indexFile
 * prepare the index. It then serves the playlist, bootstrap (ABST) data per stream name, stream
 * names and bitrates, and chunks, and close releases it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	String bitrateStrToStreamName(String bitrateStr);

	void close();

	byte[] getABSTData(String streamName);

	List<Long> getBitrates();

	/**
	 * Chunks are addressed by bitrate and timecode rather than by fragment number.
	 */
	LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long timecode);

	IHTTPStreamerSession getHttpStreamerSession();

	String getPlaylistStr();

	List<String> getStreamNames();

	void indexFile(IHTTPStreamerSession httpSession);

	void init(IHTTPStreamerApplicationContext ctx,IHTTPStreamerSession httpSession,String inPath,String strmExt,String streamName,long playStart,long playDuration,long playSeek,TimedTextRequest timedTextRequest, String vodTranscodeNGRP);

	boolean isReloadMediaList();

	void open();

	List<String> getStreamNamesRaw();
}
