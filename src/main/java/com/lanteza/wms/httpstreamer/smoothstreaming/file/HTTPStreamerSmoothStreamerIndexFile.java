/*
 * Indexes one file as two entries, one for audio and one for video, that share the file's stream
 * name and extension. Both entries copy this index's play start, duration, seek and NGRP value,
 * then go through the base class indexing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase 
{
	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry entryAudio = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.getChars(-8, ""));
		HTTPStreamerSmoothStreamerIndexEntry entryVideo = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.getChars(2583, ""));

		entryAudio.setPlayStart(playStart);
		entryAudio.setPlayDuration(playDuration);
		entryAudio.setPlaySeek(playSeek);
		entryAudio.setVODTranscodeNGRP(vodTranscodeNGRP);

		entryVideo.setPlayStart(playStart);
		entryVideo.setPlayDuration(playDuration);
		entryVideo.setPlaySeek(playSeek);
		entryVideo.setVODTranscodeNGRP(vodTranscodeNGRP);
		
		addAudioEntry(JSON.endsWith("", 109), entryAudio);
		addVideoEntry(JSON.endsWith("", 107), entryVideo);

		// Both entries are added before the base indexFile runs, so it runs with them already
		// registered.
		super.indexFile();
	}

}
