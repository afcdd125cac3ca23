/*
 * Declares a reader that turns a media file into Smooth Streaming fragments. It is initialized and
 * opened with a base path and media name. It is configured with audio and video flags, a major and
 * minor format version and a session, then indexes an entry. It returns audio or video fragments
 * for a timecode and a logical fragment number.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaReaderSmoothStreamer
{
	void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderName, String basePath, String mediaName);

	void open(String basePath, String mediaName);

	void close();

	void setSmoothVideo(boolean smoothVideo);

	void setSmoothAudio(boolean smoothAudio);

	void setSmoothStreamingMediaMajorVersion(int majorVersion);

	void setSmoothStreamingMediaMinorVersion(int minorVersion);

	void setHttpStreamerSession(IHTTPStreamerSession httpSession);

	void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);

	SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode, int logicalFragmentNumber);

	SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode, int logicalFragmentNumber);
}
