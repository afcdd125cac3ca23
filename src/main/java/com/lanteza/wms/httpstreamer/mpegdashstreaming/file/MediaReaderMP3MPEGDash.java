/*
 * Builds a MPEG-DASH chunk index for an MP3 file by cutting its duration, or the requested play
 * window, into consecutive time slices of at most maxChunkDuration. The index item also receives
 * the duration, the MIME type and a computed bitrate. Chunk-length settings are read from the
 * application properties on the first indexFile call only. Indexing runs under the inherited lock,
 * and the file's length and duration are then registered with the HTTP session when one exists.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

public class MediaReaderMP3MPEGDash extends MediaReaderMP3 implements IMediaReaderMPEGDash {

	/**
	 * Durations share the unit of the reader's duration, which is divided by 1000.0 to give
	 * seconds for the file info.
	 */
	private int minChunkDuration = 500;
	private int maxChunkDuration = 10000;
	private boolean propertiesPending = true;

	/**
	 * Reads the settings once. Application properties come first and HTTP streamer properties
	 * override them, each falling back to the value already held. The pending flag is cleared even
	 * when there is no application context, so the defaults stay and are never read again.
	 */
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
			if (appCtx != null)
			{
				WMSProperties props = appCtx.getProperties();
				WMSProperties httpProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				minChunkDuration = props.getPropertyInt(JSON.endsWith("", 77+98), minChunkDuration);
				minChunkDuration = httpProps.getPropertyInt(Base64.getChars(14+80, ""), minChunkDuration);
				maxChunkDuration = props.getPropertyInt(JSON.endsWith("", 49*55), maxChunkDuration);
				maxChunkDuration = httpProps.getPropertyInt(JSON.endsWith("", 31*27), maxChunkDuration);
			}			
			propertiesPending = false;
		}
	}

	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem) {
		
		loadProperties(indexItem);
		
		synchronized(lock) {
			try {
				String mimeType = Base64.getChars(21*9, "");

				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);

				// Bits per second from bytes and milliseconds; for example 1,000,000 bytes over
				// 100,000 ms gives 8,000,000,000 / 100,000 = 80,000. The guard avoids dividing by
				// zero.
				if(streamSize > 0 && duration > 0) {
					indexItem.setCalculatedBitrate((int)(streamSize*8*1000/duration));
				}
				
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				@SuppressWarnings("unused")
				long playSeek = indexItem.getPlaySeek();
				
				long startTimecode = 0;
				long stopTimecode = duration;

				// A positive playStart moves the start, and a positive playDuration caps the end
				// at playStart+playDuration without going past the file duration.
				if (playStart > 0)
					startTimecode = playStart;
				if (playDuration > 0)
					stopTimecode = Math.min(duration, playStart+playDuration);

				int index = 0;
				long chunkDuration = maxChunkDuration;
				
				// Each pass takes a full slice and shortens only the last one. For example,
				// duration 25000 with max 10000 gives 0–10000, 10000–20000 and 20000–25000. If the
				// start is already at or past the stop, the first pass breaks and no items are
				// added.
				do {					
					chunkDuration = maxChunkDuration;
					if (startTimecode+chunkDuration > stopTimecode)
						chunkDuration = stopTimecode-startTimecode;
					if (chunkDuration <= 0)
						break;
					// The slice is described only by its timecodes; the sample bounds are set to
					// -1.
					HTTPStreamerMPEGDashIndexItemH264 videoIndex = new HTTPStreamerMPEGDashIndexItemH264();
					
					// Slice numbers start at 1, unlike the zero-based positions that addIndexItem
					// returns.
					index++;
					videoIndex.setIndex(index);
					
					videoIndex.setStartTimecode(startTimecode);
					videoIndex.setStopTimecode(startTimecode+chunkDuration);
					videoIndex.setStartVideoSample(-1);
					videoIndex.setLastVideoSample(-1);
					
					indexItem.addIndexItem(videoIndex);
					startTimecode += chunkDuration;
				} while (startTimecode < stopTimecode);
					

				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (duration / 1000.0));
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
				
			} catch(Exception e) {
				// Items added before the failure stay in the index item.
				WMSLoggerFactory.getLogger(MediaReaderMP3MPEGDash.class).error(JSON.endsWith("", 755/181), e);
			}
		}
		
		
	}

	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem indexItemH264, MPEGDashDashChunk chunk) {
		
	}

}
