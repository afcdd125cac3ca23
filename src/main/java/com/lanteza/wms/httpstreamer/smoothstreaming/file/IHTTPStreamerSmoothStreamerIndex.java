/*
 * Declares a Smooth Streaming index over a file. init receives the session, context, extension,
 * name, play range and transcode group name, and open and indexFile prepare the index. It then
 * serves the playlist text, stream names and fragments selected by media type, quality level and
 * timestamp, and close releases it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	void close();

	SmoothStreamerFileFragmentList getFragment(int mediaType, int qualityLevel, long timeStamp, boolean verbose);

	String getPlaylistStr();

	List<String> getStreamNames();

	void indexFile();

	void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP);

	boolean isReloadMediaList();

	void open();
}
