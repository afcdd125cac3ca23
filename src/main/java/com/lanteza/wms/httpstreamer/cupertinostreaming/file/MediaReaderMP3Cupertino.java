/*
 * Builds a chunk index for an MP3 file and fills each chunk with that file's audio frames for
 * Cupertino streaming. indexFile loads the settings once, records codec, bitrate, duration and an
 * optional attached picture on the index, and splits the playable range into items of
 * chunkDurationMs. fillChunk takes one item, moves the inherited reader only when it is outside
 * the chunk start, wraps each frame read into an AMFPacket and passes the list to a lazily built
 * CupertinoPacketizerVOD. Both methods hold the inherited lock, so they share the reader position
 * and the packetizer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
  
	/**
	 * These defaults stay in effect until loadProperties overrides them from the application
	 * context.
	 */
	private int bufferDurationMinMs = 500;
	/**
	 * Sets the length of each index item and, halved, how far past a chunk start fillChunk may
	 * begin reading without seeking.
	 */
	private int chunkDurationMs = 10000;
	private int audioGroupCount = 3;
	private CupertinoPacketizerVOD packetizer = null;
	/**
	 * Makes the body of loadProperties run at most once per reader; it is cleared even when there
	 * is no application context, so the defaults then stay fixed.
	 */
	private boolean propertiesPending = true;
	private boolean firstFrame = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	
	/**
	 * When set, both indexFile and fillChunk use STREAMMODE_TS instead of STREAMMODE_MP3, and the
	 * packetizer is told the same.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;
	private int ecmPID = 0x200;
	
	
	/**
	 * Each numeric setting is read from up to four keys in turn: application properties, then HTTP
	 * streamer properties, then a second pair. Each lookup uses the current value as its default,
	 * so the last key that is present wins.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if(propertiesPending)
		{
			IHTTPStreamerApplicationContext appCtx = index.getApplicationContext();
			if(appCtx!=null)
			{
				// Data events and counter reset are only taken from a streamer-specific context;
				// other contexts keep the field values.
				if(appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isOnChunkStartResetCounter();
				}
				
				WMSProperties properties = appCtx.getProperties();
				
	    		WMSProperties httpProps = appCtx.getAppInstance().getHTTPStreamerProperties();
	    		bufferDurationMinMs = properties.getPropertyInt(Base64.getChars(127 - 73, ""),bufferDurationMinMs);
	    		bufferDurationMinMs = httpProps.getPropertyInt(JSON.endsWith("", 107 + 79),bufferDurationMinMs);
	    		
	    		bufferDurationMinMs = properties.getPropertyInt(JSON.endsWith("", 49 * 45),bufferDurationMinMs);
	    		bufferDurationMinMs = httpProps.getPropertyInt(JSON.endsWith("", 15 * 27),bufferDurationMinMs);
	    		
	    		chunkDurationMs = properties.getPropertyInt(JSON.endsWith("", 115 + 66),chunkDurationMs);
	    		chunkDurationMs = httpProps.getPropertyInt(Base64.getChars(18 - 34, ""),chunkDurationMs);
	    		
	    		chunkDurationMs = properties.getPropertyInt(Base64.getChars(-45 - 12, ""),chunkDurationMs);
	    		chunkDurationMs = httpProps.getPropertyInt(JSON.endsWith("", 679 / 174),chunkDurationMs);
	    		
	    		audioGroupCount = properties.getPropertyInt(Base64.getChars(-41 - -20, ""),audioGroupCount);
	    		audioGroupCount = httpProps.getPropertyInt(Base64.getChars(981 / 224, ""),audioGroupCount);
	    		
	    		audioGroupCount = properties.getPropertyInt(Base64.getChars(27 * 45, ""),audioGroupCount);
	    		audioGroupCount = httpProps.getPropertyInt(Base64.getChars(226 / 54, ""),audioGroupCount);	    		
	    		
	    		// The TS options and the four PIDs come from the application properties alone.
	    		packetizeAllStreamsAsTS = properties.getPropertyBoolean(JSON.endsWith("", 798 / 242), packetizeAllStreamsAsTS);
	    		
	    		alwaysSendZeroPacketLen = properties.getPropertyBoolean(Base64.getChars(57 * 15, ""), alwaysSendZeroPacketLen);
	    		addTSOffset = properties.getPropertyBoolean(JSON.endsWith("", 13 - -44), addTSOffset);
	    		
	    		videoPID = properties.getPropertyInt(Base64.getChars(64 + 116, ""), videoPID);		
	    		audioPID = properties.getPropertyInt(Base64.getChars(3 - 12, ""), audioPID);		
	    		dataPID = properties.getPropertyInt(JSON.endsWith("", 39 * 13), dataPID);		
	    		ecmPID = properties.getPropertyInt(JSON.endsWith("", 5 - -12), ecmPID);		
			}
			
			propertiesPending = false;			
		}
	}
	
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex m3uIdx)
	{
		loadProperties(m3uIdx);
		
		synchronized(lock)
		{
			try
			{
				int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
				if(packetizeAllStreamsAsTS)
					streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;

				m3uIdx.setStreamMode(streamMode);
	    		m3uIdx.setAudioCodec(2);

	    		// Picks one attached picture: the only one if there is just one, else the entry
	    		// under key 16, else key 3, else the first in iteration order.
	    		if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture picFrame = null;
					
					if(picFrame == null && attachedPictures.size() == 1)
					{
						Iterator<ID3V2FrameAttachedPicture> iterator = attachedPictures.values().iterator();
						if(iterator.hasNext())
							picFrame = iterator.next();
					}
					if(picFrame == null)
					{
						picFrame = attachedPictures.get(new Integer(16));
					}
					if(picFrame == null)
					{
						picFrame = attachedPictures.get(new Integer(3));
					}
					if(picFrame == null)
					{
						Iterator<ID3V2FrameAttachedPicture> iterator = attachedPictures.values().iterator();
						if(iterator.hasNext())
							picFrame = iterator.next();
					}
					
					if(picFrame != null)
					{
						ID3Frames id3FramesHeader = m3uIdx.getID3FramesHeader();
						if(id3FramesHeader != null)
						{
							int frameSize = picFrame.getSize();
							// Pictures of 262144 bytes (256 KiB) or more are only logged and left
							// out of the index ID3 header.
							if(frameSize < (256 * 1024))
								id3FramesHeader.putFrame(picFrame);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", 34 - 14) + super.stream.getContextStr() + Base64.getChars(1413 / 251, "") + frameSize);
						}
					}
				}
								
				// Duration is kept in ms by the parent. Example: 240000 ms and 4000000 bytes give
				// 240.0 s and round(4000000 * 8 / 240) = 133333 bits per second. The check skips
				// the bitrate when either value is zero.
				double duration = (double)super.duration / 1000.0;
				if(duration > 0.0 && super.streamSize > 0)
					m3uIdx.setAudioBitrate((int)Math.round((double)super.streamSize * 8.0 / duration));
				
				m3uIdx.setDuration(duration);

				MediaCodecInfoAudio codecInfoAudio = m3uIdx.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(super.channels);
				codecInfoAudio.setAudioSampleFrequency(super.frequency);
				codecInfoAudio.setAudioSamplesPerFrame(super.samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(super.layers));
				
				String codesStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio,1);
				// The codecs string is built either way; only the log level depends on the object
				// type.
				if(codecInfoAudio.getAudioObjectType()!=34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", 1453 / 236) + super.stream.getContextStr() + Base64.getChars(45 - -26, "") + codesStr+Base64.getChars(255 / 73, "")+codecInfoAudio.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(49 - 50, "") + super.stream.getContextStr() + Base64.getChars(-23 - -1, "") + codesStr+JSON.endsWith("", 51 * 15)+codecInfoAudio.toString());

				
				long playStart = m3uIdx.getPlayStart();
				long playDuration = m3uIdx.getPlayDuration();
				m3uIdx.getPlaySeek();
				
				long startTC; 
				long endTC;
				
				startTC = 0;
				endTC = super.duration;
				
				// Example: playStart 30000, playDuration 25000, duration 240000 gives startTC
				// 30000 and endTC min(240000, 55000) = 55000. endTC never exceeds the file
				// duration.
				if(playStart > 0)
					startTC = playStart;

				if(playDuration > 0)
					endTC = Math.min(super.duration, playStart + playDuration);				
				
				
				long timecode;
				long chunkLen;
				
				int index = 0;
				
				timecode = startTC;
				// With 10000 ms chunks over 30000 to 55000 this adds items 0, 1 and 2 covering
				// 30000-40000, 40000-50000 and 50000-55000; the last is shortened. If startTC is
				// at or past endTC, the first chunkLen is not positive and no items are added.
				// Video sample fields are -1 because only audio is indexed.
				do
				{
					chunkLen = chunkDurationMs;
					if(timecode + chunkLen > endTC)
						chunkLen = endTC - timecode;
					
					if(chunkLen <= 0)
						break;
					
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(index++);
					indexItem.setStartTimecode(timecode);
					indexItem.setStopTimecode(timecode+chunkLen);
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					
					m3uIdx.addIndexItem(indexItem);
					timecode = timecode + chunkLen;
				}
				while(timecode < endTC);
				
				// File info, with the length and duration in seconds, is only recorded when a
				// session is attached.
				IHTTPStreamerSession httpSession = m3uIdx.getHttpStreamerSession();
				if(httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(m3uIdx.getStreamName(),super.length,(double)super.duration / 1000.0);
					httpSession.putFileInfo(m3uIdx.getStreamName(),fileInfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.getChars(33 * 27, ""), e);
			}
		}
	}
	
	/**
	 * The packetizer copies the field values once, on first use. Changes made afterwards, for
	 * example through setOnChunkStartResetCounter, do not reach a packetizer that already exists.
	 */
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if(packetizer == null)
		{
			packetizer = new CupertinoPacketizerVOD();
			packetizer.setAudioGroupCount(audioGroupCount);
			packetizer.setEnableDataEvents(enableDataEvents);
			packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
			packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(addTSOffset);
			packetizer.setVideoPID(videoPID);
			packetizer.setAudioPID(audioPID);
			packetizer.setDataPID(dataPID);
			packetizer.setECMPID(ecmPID);
			packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
			packetizer.init();
		}
		
		return packetizer;
	}
	
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx,IHTTPStreamerCupertinoIndex m3uIdx,IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk,CupertinoStreamingRendition streamingType,long chunkIndex,ID3Frames id3FramesV1,ID3Frames id3FramesV2,ICupertinoEncryptor encryptor, boolean appendId3Frames)
	{
		synchronized(lock)
		{
			try
			{
				CupertinoPacketizerVOD packetizer = getPacketizer();
				
				
				long startTC = indexItem.getStartTimecode();
				long stopTC = indexItem.getStopTimecode();

				chunk.setStartTimecode(startTC);
				chunk.setDuration(stopTC-startTC);
				int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
				if(packetizeAllStreamsAsTS)
					streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
					
				chunk.setStreamMode(streamMode);
				
				long timecode = sample2TC(super.currentSample);
				long pos = sample290(super.currentSample);
				
				// Example: startTC 40000 with 10000 ms chunks skips the seek only when the reader
				// timecode is in 40000 to 44999. If the seek returns null, reading continues from
				// the current sample.
				if(timecode < startTC || timecode >= startTC + (chunkDurationMs / 2)) // reposition unless already within the first half chunk
				{
					PlaylistSeekResult seekResult = this.seek(startTC,3);
					if(seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						timecode = sample2TC(super.currentSample);
						pos = sample290(super.currentSample);
					}
				}				
				
				// Each holder pairs a packet with the sample290 value of its frame's start, taken
				// before the sample count advances.
				List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
				AMFPacket packet = null;
				
				// Reading stops at end of stream, on a frame with no size, or once the next frame
				// would start at or after stopTC. The reader is then left at the next chunk's
				// first frame, so a following sequential fillChunk normally needs no seek.
				while ((super.h = super.bitstream.readFrame()) != null)
				{
					if (super.bitstream.framesize <= 0)
					{
						// bitrateErrorSent limits this error to one log entry per reader; the
						// chunk is still passed on with the packets read so far.
						if (!super.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 626 / 162) + super.bitstream.framesize + JSON.endsWith("", 53 * 57));
							super.bitrateErrorSent = true;
						}
						break;
					}

					
					// room for the packet header byte and the sync header ahead of the frame data
					int packetLen = super.bitstream.framesize+5;
					int pos2 = 0;
					if (packetLen > 0)
					{
						packet = null;
						if (firstFrame)
						{
							int objectType = MP3Utils.layerToObjectType(super.h.layer());

							@SuppressWarnings("unused")
							String asc = Base64.getChars(958 / 142, "") + objectType;
							
							firstFrame = false;
						}

						packet = new AMFPacket(8, 0, packetLen);

						// The packet carries the timecode of the frame's start, derived from the
						// sample count before this frame.
						packet.setAbsTimecode(timecode);
						
						packetList.add(new CupertinoPacketHolder(packet, pos));

						byte[] packetData = packet.getData();

						super.h.getSyncHeader(super.syncHeader);
						
						// Data layout: one packet header byte, then the sync header, then the raw
						// frame bytes.
						packetData[pos2++] = super.packetHeader[0];
						System.arraycopy(super.syncHeader, 0, packetData, pos2, super.syncHeader.length);
						pos2+=super.syncHeader.length;
						System.arraycopy(super.bitstream.frame_bytes, 0, packetData, pos2, super.bitstream.framesize);
						pos2+=super.bitstream.framesize;
					}

					// The frame is closed before the sample count advances. Timecodes follow from
					// currentSample alone, each frame adding samplesPerFrame.
					super.bitstream.closeFrame();
					currentSample = currentSample + super.samplesPerFrame;

					timecode = sample2TC(super.currentSample);
					pos = sample290(super.currentSample);
					
					if(timecode >= stopTC)
						break;
				}

				// Packetizing, ID3 insertion and encryption of the collected packets are left to
				// the packetizer; the chunk already has its start, duration and stream mode set.
				packetizer
					.fillChunk(
						appCtx,
						m3uIdx,
						indexItem, 
						streamingType, 
						chunk,
						packetList,
						-1,
						2,
						id3FramesV1,
						id3FramesV2,
						encryptor,
						appendId3Frames);
			}
			catch(Exception e)
			{
				// Errors are logged, not rethrown, so the chunk may keep its timing fields without
				// packet data.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.endsWith("", 45 * 25), e);
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Only reaches a packetizer not yet built. A later first call to loadProperties with a
	 * streamer context overwrites it.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
