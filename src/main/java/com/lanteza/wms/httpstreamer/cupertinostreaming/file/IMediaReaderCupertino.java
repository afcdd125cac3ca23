/*
 * Contract for a media reader that builds an index from a file and later fills chunks from it.
 * indexFile fills the index it is given. fillChunk writes the media of one index item into a
 * chunk, using that index. close ends the reader's use.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IMediaReaderCupertino
{
	/**
	 * Beyond the index item and target chunk, it gets the rendition, a bitrate in bits per second,
	 * two ID3 frame sets, an encryptor and an adaptive flag; the interface leaves open how each is
	 * applied.
	 */
	void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long bitrateBPS, ID3Frames id3Frames, ID3Frames extendedId3Frames, ICupertinoEncryptor encryptor, boolean isAdaptiveMedia);

	void indexFile(IHTTPStreamerCupertinoIndex index);

	void close();
}
