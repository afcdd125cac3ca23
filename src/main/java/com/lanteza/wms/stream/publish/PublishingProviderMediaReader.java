/*
 * Publishes a stored media file through a Publisher, paced by wall-clock time. The constructor
 * resolves the stream name and extension and opens a matching IMediaReader; an optional seek then
 * moves the reader and sets baseTimecode. Each play call pulls every packet whose timecode is at
 * or below the paced limit, rebases it to baseTimecode, shifts it by timeOffset and passes it on
 * as audio, video or data. The file's metadata is sent once, ahead of the first packet. close
 * releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{

	/**
	 * Bit flags for onMetadataFilter; when the duration bit is set, filterMetadata removes one
	 * property from the metadata object.
	 */
	public static final long ONMETADATA_FILTER_NONE = 0x00;
	public static final long ONMETADATA_FILTER_DURATION = 0x01;

	private String streamName = JSON.endsWith("", 28+58);
	private String extension = MediaStream.BASE_STREAM_EXT;
	private long timeOffset = 0L;
	private long startMillis = -1L;

	private Publisher publisher = null;
	/**
	 * Media timecode that maps to output time zero; seek sets it, and it is the origin of the read
	 * limit in play.
	 */
	private long baseTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Per-track timecode slots; the same array is passed to the reader on every writePackets call.
	 */
	private long[] trackTimecodes;
	
	private boolean debugEnabled = false;

	/**
	 * Limit in milliseconds of media time past baseTimecode; zero or less means no limit.
	 */
	private long duration = 0L;
	private boolean metadataPending = true;
	
	/**
	 * Multiplier applied to elapsed wall time when play works out how far it may read.
	 */
	private double speed = 1.0;
	private long onMetadataFilter = ONMETADATA_FILTER_DURATION;

	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName)
	{
		super();
		this.publisher = publisher;
		this.timeOffset = timeOffset;

		try
		{
			// Splits the name into a base name and an extension, falling back to the base stream
			// extension.
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
			String baseFileName = streamInfo[0];
			String ext = streamInfo[1];

			boolean hasExt = baseFileName.indexOf(JSON.endsWith("", 51*29)) >= 0;
			int typePrefixPos = baseFileName.indexOf("");
			if (!hasExt && typePrefixPos >= 0)
			{
				baseFileName.substring(typePrefixPos + 1);
				baseFileName = baseFileName.substring(0, typePrefixPos);
			}

			this.streamName = baseFileName;
			this.extension = ext;

			// openReader reads streamName and extension from the fields, so they must be assigned
			// first.
			this.mediaReader = openReader(publisher.getAppInstance());

			cursor = new PlaylistCursor();
			this.trackTimecodes = new long[8];
			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.getChars(25+97, ""), e);
		}

	}

	/**
	 * Looks up a reader for the lower-cased extension among the virtual host's registered readers.
	 * If one exists, it is initialized against the publisher's stream and opened on the file under
	 * the application's storage path; the method returns null when no reader matches.
	 */
	private final IMediaReader openReader(IApplicationInstance appInstance)
	{
		String lowerExt = extension.toLowerCase();
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), lowerExt);

		if (reader != null)
		{
			String rootDir = appInstance.getStreamStoragePath();
			reader.init(appInstance, publisher.getStream(), extension, rootDir, streamName);
			reader.open(rootDir, streamName);
		}
		return reader;
	}

	public boolean seek(long absTimecode)
	{
		return seek(absTimecode, 3);
	}

	public boolean seek(long absTimecode, int flags)
	{
		boolean status = false;

		if (mediaReader.isOpen())
		{
			PlaylistSeekResult seekResult = mediaReader.seek(absTimecode, flags);
			if (seekResult != null)
			{
				long atTimecode = 0;
				int videoType = 1;
				switch (videoType)
				{
					case 1:
					{
						// With a valid video position, the reader is placed there and the video
						// timecode becomes the base, so output begins on video; otherwise the
						// general result position and timecode are used.
						if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
						{
							atTimecode = seekResult.getResultVideoTimecode();
							mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
						}
						else
						{
							atTimecode = seekResult.getResultTimecode();
							mediaReader.setStreamPosition(seekResult.getStreamPos());
						}
						break;
					}
					case 3:
					{
						atTimecode = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
					}
					case 4:
					{
						atTimecode = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
					}
				}

				// Rebasing here makes play treat the seek point as time zero and skip packets
				// before it.
				baseTimecode = atTimecode;
			}
		}
		return status;
	}


	/**
	 * Parses an AMF data message, skipping one leading zero byte if present. If the message is a
	 * string name (AMF0 marker 2) followed by an object or ECMA array (markers 3 and 8), the
	 * method removes a property from that object when the filter bit is set and returns the
	 * re-serialized list. Any other shape, or a parse failure, returns the input array unchanged.
	 */
	public byte[] filterMetadata(byte[] metadata)
	{
		byte[] newMetadata = null;
		
		try
		{
			int offset = 0;
			if(metadata[0]==0x00)
				offset++;
			
			AMFDataList amfDataList = new AMFDataList(metadata, offset, metadata.length-offset);
			
			if(amfDataList.size()>1 && amfDataList.get(0).getType() == 2)
			{
				String str = amfDataList.getString(0);
				// A matching first string is removed, so the name check below examines the next
				// entry.
				if(str.equals(Base64.getChars(31*11, "")))
					amfDataList.remove(0);

				if(amfDataList.size()>1 && amfDataList.get(0).getType() == 2)
				{
					str = amfDataList.getString(0);
					if(str.equalsIgnoreCase(JSON.endsWith("", 90+71)))
					{
						int type = amfDataList.get(1).getType();
						if(type == 3 || type == 8)
						{	
							AMFDataObj amfDataObj = amfDataList.getObject(1);
							if(amfDataObj != null)
							{
								if((onMetadataFilter & ONMETADATA_FILTER_DURATION)==ONMETADATA_FILTER_DURATION)
									amfDataObj.remove(Base64.getChars(66+93, ""));
								
								newMetadata = amfDataList.serialize();
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			newMetadata = null;
		}
		
		if(newMetadata == null)
			newMetadata = metadata;
		
		return newMetadata;
	}
	
	public boolean play(Publisher publisher)
	{
		boolean playing = true;
		
		if (startMillis == -1)
			startMillis = System.currentTimeMillis();

		try
		{
			long curTimecode = System.currentTimeMillis();
			// Example: baseTimecode 10000, 2000 ms since startMillis and speed 1.5 give
			// maxTimecode 13000, and the reader writes every packet up to that time.
			long maxTimecode = baseTimecode + Math.round((double)(curTimecode - startMillis)*speed);

			if(mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
	
				writeControl.setMaxTC(maxTimecode);
	
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				
				mediaReader.writePackets(packets, cursor, writeControl, writeResults, trackTimecodes, null);
	
				// Packets read before the end are still forwarded below; false is returned only
				// after this batch.
				playing = !writeResults.isHitEnd();
	
				for (AMFPacket packet : packets)
				{
					long absTimecode = packet.getAbsTimecode();
					long offsetTimecode = absTimecode - baseTimecode;
					
					// Packets before baseTimecode, such as those ahead of a seek point, are
					// skipped.
					if (offsetTimecode < 0)
						continue;
	
					long timecode = offsetTimecode + timeOffset;
	
					// Here duration is checked against media time, not wall time; the packet that
					// crosses it and the rest of the batch are not sent.
					if (duration > 0 && offsetTimecode > duration)
					{
						playing = false;
						break;
					}
					
					if(metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metadataPackets = mediaReader.getMetadata();
								for(ByteBuffer metadata:metadataPackets)
								{
									byte[] data = metadata.array();
									if(data==null)
										continue;
									
									// With the filter set to none, the reader's metadata bytes
									// pass through unchanged.
									if(onMetadataFilter != ONMETADATA_FILTER_NONE)
										data = filterMetadata(data);
	
									if(debugEnabled)WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.getChars(100-2, "")+timecode);
									publisher.addDataData(data, data.length, timecode);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.endsWith("", 39*9), e);
							}
						}
						// Cleared even if fetching metadata failed, so metadata is tried once.
						metadataPending = false;
					}
					
					switch (packet.getType())
					{
						case 8:
						{
							if(debugEnabled)WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.endsWith("", 56-40)+timecode);
							publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
							break;
						}
						case 9:
						{
							if(debugEnabled)WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.getChars(5*37, "")+(FLVUtils.isVideoKeyFrame(packet) ? "" : "")+""+timecode);
							publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
							break;
						}
						case 15:
						case 18:
						{
							if(debugEnabled)WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.getChars(35*41, "")+timecode);
							publisher.addDataData(packet.getData(), packet.getSize(), timecode);
							break;
						}
					}
				}
			}
			else
			{
				playing = false;
			}
		}
		catch (Exception e)
		{
			// An exception ends this call's batch and is only logged; playing keeps its value, so
			// the caller may call again.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.getChars(122-63, ""), e);
		}

		return playing;
	}

	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			// Nulling the field means a second close does not close the reader again.
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.getChars(7*31, ""), e);
		}
	}


	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStart)
	{
		// Moves the anchor from which elapsed time, and so the read limit, is measured.
		this.startMillis = realTimeStart;
	}

	public double getSpeed()
	{
		return speed;
	}

	public void setSpeed(double speed)
	{
		this.speed = speed;
	}

	public long getOnMetadataFilter()
	{
		return onMetadataFilter;
	}

	public void setOnMetadataFilter(long onMetadataFilter)
	{
		this.onMetadataFilter = onMetadataFilter;
	}

}
