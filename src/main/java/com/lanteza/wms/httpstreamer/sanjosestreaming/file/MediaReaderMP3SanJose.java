/*
 * Turns a parsed MP3 file first into segment metadata and then into packetized segment data for
 * HTTP delivery. indexFile runs first. It reads the wait and segment-length settings once, and
 * copies the stream's duration, audio format and derived bitrate onto the index item. It then
 * splits the requested play window into numbered time segments. fillChunk later takes one of those
 * segments, positions the reader near its start, and appends the MP3 frames up to the segment's
 * stop time to the output chunk. Both methods hold the inherited lock because they move the same
 * shared read position (currentSample, bitstream).
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * These defaults apply when no property overrides them; chunkDurationMs is the segment length
	 * in milliseconds and also sets the seek threshold in fillChunk.
	 */
	private int waitIntervalMs = 500;
	private int chunkDurationMs = 10000;
	/**
	 * True until loadProperties has run once; after that the settings are not read again.
	 */
	private boolean propertiesLoaded = true;
	
	/**
	 * Application-level properties are read first and the application instance's HTTP streamer
	 * properties second, so the instance value wins, and each lookup falls back to the current
	 * value. The flag is cleared even when there is no application context, which leaves the
	 * defaults in place.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
			
			if (appCtx != null)
			{
				WMSProperties props = appCtx.getProperties();
				WMSProperties appInstanceProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				
				waitIntervalMs = props.getPropertyInt(Base64.getChars(1175, ""), waitIntervalMs);			
				waitIntervalMs = appInstanceProps.getPropertyInt(JSON.endsWith("", 105), waitIntervalMs);
				
				chunkDurationMs = props.getPropertyInt(Base64.getChars(1311, ""), chunkDurationMs);			
				chunkDurationMs = appInstanceProps.getPropertyInt(Base64.getChars(120, ""), chunkDurationMs);				
			}
			
			propertiesLoaded = false;
		}		
	}
	
    @Override
    public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
    {
    	loadProperties(indexItem);

        synchronized (lock)
        {
            try
            {
                String metadataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
                String mimeType = JSON.endsWith("", 119);

                if (metadataStr != null)
                    indexItem.setMetaData(metadataStr);

                indexItem.setDuration(duration);
                indexItem.setMimeType(mimeType);

                MediaCodecInfoAudio audioCodecInfo = indexItem.getCodecInfoAudio();
                audioCodecInfo.setAudioChannels(channels);
                audioCodecInfo.setAudioSampleFrequency(frequency);
                audioCodecInfo.setAudioSamplesPerFrame(samplesPerFrame);
                audioCodecInfo.setCodecId(2);
                audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(layers));

                // Both values must be positive to avoid dividing by zero; with streamSize
                // 1,000,000 and duration 100,000 the result is 1,000,000*8*1000/100,000 = 80,000.
                if (streamSize > 0L && duration > 0L)
                {
                    int kbps = (int)(streamSize*8L*1000L/duration);
                    indexItem.setAudioBitrate(kbps);
                    indexItem.setCalculatedBitrate(kbps);
                }

                long playStart = indexItem.getPlayStart();
                long playDuration = indexItem.getPlayDuration();
                indexItem.getPlaySeek();

                // The window starts at playStart when it is positive, else at 0, and ends at the
                // file duration, or earlier when playDuration is positive; for example, playStart
                // 5000 and playDuration 20000 in a 60000 file give 5000 to 25000.
                long startTimecode = 0L;
                if (playStart > 0L)
                    startTimecode = playStart;

                long endTimecode = duration;

                if (playDuration > 0L)
                    endTimecode = Math.min(duration, playStart+playDuration);

                // Cuts the window into consecutive segments of chunkDurationMs and shortens only
                // the last one: a 0 to 25000 window with 10000 gives segments 1, 2 and 3 covering
                // 0-10000, 10000-20000 and 20000-25000. An empty or reversed window yields no
                // segment because the first pass breaks.
                int index = 0;
		        do
		        {
		        	long chunkDuration = chunkDurationMs;
		            if ((endTimecode - startTimecode) < chunkDuration)
		            	chunkDuration = endTimecode - startTimecode;
		            
		            // stop once no time is left for another segment
		            if (chunkDuration <= 0L)
		            	break;
		            
		            HTTPStreamerSanJoseIndexItemH264 streamItem = new HTTPStreamerSanJoseIndexItemH264();
		            index++;
		            streamItem.setIndex(index);
		            streamItem.setStartTimecode(startTimecode);
		
		            long stopTimecode = startTimecode+chunkDuration;
		            streamItem.setStopTimecode(stopTimecode);
		            
		            // No video sample range applies to this audio-only segment, so both bounds are
		            // -1.
		            streamItem.setStartVideoSample(-1L);
		            streamItem.setLastVideoSample(-1L);
		            
		            indexItem.addIndexItem(streamItem);
		            startTimecode += chunkDuration;
		        }
		        while(startTimecode < endTimecode);
                
                // File length and duration in seconds are recorded in the session under the stream
                // name, and only when a session exists.
                IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
                if (httpSession != null)
                {
                	HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, ((double)duration)/1000.0);
                	httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
                }
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.getChars(4, ""), ex);
            }
        }
    }

    @Override
    public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem streamItem, LiveStreamPacketizerSanJoseChunk chunk, int streamIndex)
    {
        synchronized (lock)
        {
            try
            {
                // The segment's start and stop come from the stream item, while the seek threshold
                // below uses chunkDurationMs as set on this reader during indexFile.
                long startTimecode = streamItem.getStartTimecode();
                long endTimecode = streamItem.getStopTimecode();

                chunk.setStartTimecode(startTimecode);
                chunk.setDuration(endTimecode-startTimecode);
                chunk.setStreamMode(2);
                
                long currTimecode = sample2TC(currentSample);
                
                // Reading simply continues when the current position already lies inside the first
                // half of the segment window; otherwise the reader seeks. With start 20000 and
                // chunkDurationMs 10000, a position of 22000 continues, while 26000 or 15000
                // triggers a seek. If the seek returns null, reading continues from wherever the
                // position was.
                if (currTimecode < startTimecode || currTimecode >= (startTimecode + chunkDurationMs/2))
                {
	            	PlaylistSeekResult result = seek(startTimecode, 3);
	            	
	            	if (result != null)
	            	{
	            		setStreamPosition(result.getStreamPos());
	            		currTimecode = sample2TC(currentSample);
	            	}
                }
                
		        // The do-while reads at least one frame even when the position is already at or
		        // past the stop time. It ends early when no frame is left or a frame reports a
		        // non-positive size, which is logged only once per reader.
		        do
		        {
		            h = bitstream.readFrame();
		            if (h == null)
		            	break;
		            
		            if (bitstream.framesize <= 0)
	                {
	                    if (!bitrateErrorSent)
	                    {
	                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 104) + bitstream.framesize + Base64.getChars(1911, ""));
	                        bitrateErrorSent = true;
	                    }
	                    break;
	                }

	                if (bitstream.framesize+5 > 0)
	                {
	                    // Each packet is one byte from packetHeader, then the frame's sync header,
	                    // then the frame bytes, stamped with the timecode from before this frame's
	                    // samples are added.
	                    byte buf[] = new byte[1+syncHeader.length+bitstream.framesize];

	                    // add the sound packet to the buffer
	                    h.getSyncHeader(syncHeader);

	                    int pos = 0;
	                    buf[pos] = packetHeader[0];
	                    pos++;
	                    System.arraycopy(syncHeader, 0, buf, pos, syncHeader.length);
	                    pos += syncHeader.length;
	                    System.arraycopy(bitstream.frame_bytes, 0, buf, pos, bitstream.framesize);
	                    pos += bitstream.framesize;

	                    chunk.addRTMPHeader(8, buf.length, currTimecode);
	                    chunk.addBlock(buf, 0, buf.length);
	                    chunk.addRTMPFooter(buf.length);
	                }
	                bitstream.closeFrame();
	                
	                // Advances by one frame's worth of samples, so the next timecode points just
	                // past the frame that was written.
	                currentSample += samplesPerFrame;
                    currTimecode = sample2TC(currentSample);
	            }
		        while(currTimecode < endTimecode);
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.endsWith("", 66), ex);     
            }
        }
    }
}
