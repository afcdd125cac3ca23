/*
 * Records a stream's audio, video and data packets into an MP4/QuickTime-style file whose index
 * (the moov atom) is written last, one batch per writePackets call. Each call may first start a
 * new file by deleting, versioning or reopening the existing one for append, then takes codec
 * settings from the first packets of each kind. It merges the batch by time and adds each packet
 * to its track in the shared QTWriterContext, writing to the output file and a sibling temporary
 * file. On finishFile it flushes, writes the moov atom, removes the temporary file and notifies
 * the application. Timing and pending-config state persist across calls, so one instance serves
 * one recording.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
    public static final boolean DEFAULT_RECORDONMETADATA = false;
    public static final boolean DEFAULT_RECORDDATA = true;
	
	private IMediaStream stream = null; 
	private MediaWriterItem writerItem = null;
	/**
	 * Filled by putMetaData keyed by name; a repeated name replaces the earlier value.
	 */
	private Map extraMetadata = new HashMap();
	/**
	 * When a new file replaces an existing one without appending, true renames the old file
	 * through FileUtils.versionFile instead of deleting it.
	 */
	private boolean versionFile = false;
	/**
	 * Each pending flag is cleared after the first attempt to configure that track kind, so codec
	 * setup happens once per writer instance, not once per file.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;
	/**
	 * Force the first audio and first video packet onto timecode 0, so neither track starts with a
	 * gap.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	/**
	 * Before the first recorded data packet, the data track's time-coordinate packet, if any, is
	 * written at time 0.
	 */
	private boolean onTimeCoordPending = true;
	
	private int audioCodecId = -1;
	private int videoCodecId = -1;
	/**
	 * Bytes of the FLV tag body that come before the raw sample and are stripped on write: 2 for
	 * AAC audio, and 5 for H.264/H.265 video (codec byte, packet type, 3-byte composition offset).
	 */
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;
	private int dataHeaderLength = 1;
	
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * Handed to FLVUtils.interleavePackets on every call, so ordering state carries over from one
	 * batch to the next.
	 */
	private long[] interleaveState = new long[3];

	/**
	 * True means the unsupported-codec warning has not been logged yet; it is set false after the
	 * first warning, so each kind warns once.
	 */
	private boolean warnedAudioCodec = true;
	private boolean warnedVideoCodec = true;
	/**
	 * waitForVideoKeyFrame is the option; skipVideoUntilKeyFrame also drops audio until the first
	 * key frame; keyFrameFound records that it arrived.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipVideoUntilKeyFrame = false;
	private boolean keyFrameFound = false;
	/**
	 * Absolute timecode of the first written packet of any kind, subtracted from every later
	 * packet so the file starts at 0.
	 */
	private long startTimecode = 0;
	private boolean startTimeSet = false;
	private double durationSeconds = 0.0;
	/**
	 * Highest relative timecode in milliseconds written to any track.
	 */
	private long duration = 0;

	private boolean debugLogging = false;
	/**
	 * Length of the existing file when appending, added to rewritten cue-point timecodes so they
	 * continue after the old content.
	 */
	private long appendDurationMillis = 0;
	private boolean recordData = DEFAULT_RECORDDATA;
	private boolean recordOnMetaData = DEFAULT_RECORDONMETADATA;
	
	/**
	 * Reset to true for each new file and cleared after notifying, so the write-complete
	 * notification fires once per file.
	 */
	protected boolean notifyWriteComplete = true;

	/**
	 * True until the stream properties have been read; they are read only on the first write call.
	 */
	private boolean settingsLoaded = true;

	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 26 + 7));
    }

	public void setMediaWriterItem(MediaWriterItem writerItem)
    {
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", -41 - -35)+getLogClientId()+JSON.endsWith("", 690 / 144)+writerItem);
		this.writerItem = writerItem;
    }
    
	/**
	 * Must be called before writing: writePacketsInternal uses the stream for the output path and
	 * append mode without a null check.
	 */
	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars(13 * 43, "")+getLogClientId()+Base64.getChars(14 - -9, "")+stream);
	}

	/**
	 * After the write, every list is cleared, including when the write failed, because
	 * writePacketsInternal catches its own exceptions. extraPackets may be null.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimes, List videoTimes, List dataTimes, List extraPackets, boolean newFile, boolean finishFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 539 / 116)+getLogClientId()+Base64.getChars(11 * 43, "")+newFile+JSON.endsWith("", 35 * 55)+newFile);
		
		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimes, videoTimes, dataTimes, extraPackets, newFile, finishFile);

		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimes.clear();
		videoTimes.clear();
		dataTimes.clear();
		if (extraPackets != null)
			extraPackets.clear();
	}

	/**
	 * Falls back to a fixed label when there is no stream or the stream has no client.
	 */
	private final String getLogClientId()
	{
		String logId = Base64.getChars(11 * 37, "");
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				logId = client.getClientId()+"";
		}
		return logId;
	}

	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimes, List<Long> videoTimes, List<Long> dataTimes, List extraPackets, boolean newFile, boolean finishFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars(43 * 47, "")+getLogClientId()+JSON.endsWith("", 10 + 64)+newFile+JSON.endsWith("", 11 * 21)+newFile+JSON.endsWith("", 123 - 24)+stream.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.endsWith("", 86 + 30)+newFile+Base64.getChars(-7 - 45, "")+finishFile+Base64.getChars(19 * 19, "") + audioPackets.size() + Base64.getChars(33 - 4, "") + videoPackets.size() + Base64.getChars(-52 - -6, "") + dataPackets.size());

		// The temporary file sits beside the output file and is handed to the context as its
		// secondary output.
		File streamFile = stream.getStreamFileForWrite();
		File streamTmpFile = new File(streamFile.getAbsolutePath() + JSON.endsWith("", 19 * 21));

		if (settingsLoaded)
		{
			if (stream != null)
			{
			    WMSProperties props = stream.getProperties();
		        // The current field value is the default, so a setRecordData or
		        // setRecordOnMetaData call made before the first write applies unless the stream
		        // property overrides it.
		        recordData = props.getPropertyBoolean(JSON.endsWith("", 45 * 7), this.recordData);
		        recordOnMetaData = props.getPropertyBoolean(Base64.getChars(541 / 91, ""), this.recordOnMetaData);
			}
	        settingsLoaded = false;
		}
		
		boolean writeAppend = false;
		
		if (newFile)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.endsWith("", 3 + 7) + streamFile.getAbsolutePath() + Base64.getChars(3 * 59, "") + streamTmpFile.getAbsolutePath());

			// A local copy, so a failed append can force versioning for this file alone without
			// changing the configured setting.
			boolean versionFile = this.versionFile;
			writeAppend = stream.isAppend();
			
			notifyWriteComplete = true;
			
			context.setOutPath(streamFile.getAbsolutePath());

			// A leftover temporary file is removed because the temporary file is later opened and
			// positioned at its end, which would keep stale bytes.
			if (streamTmpFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(Base64.getChars(1431 / 223, "")+getLogClientId()+Base64.getChars(1138 / 164, ""));

				try
				{
					streamTmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}

			if (streamFile.exists())
			{
				// Appending parses the existing file into the context through loadForAppend. If
				// that fails, the writer falls back to a fresh file and versions the old one so
				// its content is kept.
				if (writeAppend)
				{
					RandomAccessFile inRAF = null;
                    RandomAccessFile tmpRAF = null;
                    try
					{
                    	inRAF = new WowzaRandomAccessFile(streamFile, Base64.getChars(7 * 49, ""));
					}
					catch (Exception e)
					{
					}
					if (inRAF != null)
					{
						try
						{
							tmpRAF = new WowzaRandomAccessFile(streamTmpFile, Base64.getChars(123 + 91, ""));
						}
						catch (Exception e)
						{
						}
						if (tmpRAF != null)
						{
							if (!QTWriterUtils.loadForAppend(inRAF, tmpRAF, context))
							{
								writeAppend = false;
								versionFile = true;
							}

							appendDurationMillis = context.getAppendDurationMillis();
						}						
					}
					
					if (tmpRAF != null)
					{
						try
						{
							tmpRAF.close();
						}
						catch (Exception e)
						{
						}
						tmpRAF=null;
					}

					if (inRAF != null)
					{
						try
						{
							inRAF.close();
						}
						catch (Exception e)
						{
						}
						inRAF=null;
					}
				}

				// Not appending, so the old file is moved aside or deleted and the new file starts
				// empty.
				if (!writeAppend)
				{
					if (versionFile)
					{
						FileUtils.versionFile(streamFile);
					}
					else
					{
						try
						{
							streamFile.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
			}	
			else
			{
				writeAppend = false;
			}
		}

		// First scans the whole batch for an AAC sequence header (codec 10, second byte 0); then
		// the codec is chosen from the first packet only.
		if (audioConfigPending && audioPackets.size() > 0)
		{
			AMFPacket configPacket = null;
			int audioPacketsSize = audioPackets.size();

			for (int iAudioPacket = 0; iAudioPacket < audioPacketsSize; iAudioPacket++)
			{
				ByteBuffer audioBuffer = audioPackets.get(iAudioPacket);
				
				// find the AAC codec config packet
				if (audioBuffer.limit() < 2)
					continue;

				byte firstByte = audioBuffer.get(0);
				byte secondByte = audioBuffer.get(1);

				int audioCodecId = FLVUtils.getAudioCodec(firstByte);
				boolean isCodecConfig = (secondByte == 0);

				if (audioCodecId == 10 && isCodecConfig)
				{
					// create the packet
					configPacket = new AMFPacket();
					configPacket.setType(8);
					configPacket.setTimecode(0);
					configPacket.setAbsTimecode(0);
					configPacket.setDataBuffer(audioBuffer);
					break;
				}
			}

			// Runs at most once. Breaking on an empty first buffer leaves audioConfigPending set,
			// so the next batch retries.
			while (true)
			{
				long audioTimecode = audioTimes.get(0).longValue();
							             
	            ByteBuffer buffer = audioPackets.get(0);
	            if (buffer.limit() <= 0)
	                break;

				// The codec is the high nibble of the first byte, e.g. 0xAF gives (0xAF >> 4) &
				// 0xf = 10, AAC with a 2-byte header; 0x2F gives 2, MP3.
				audioCodecId = (buffer.get(0) >> 4) & 0xf;
				String audioCodecStr = MediaUtils.audioCodecTypeToString(audioCodecId);

				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.endsWith("", 102 - 16) + audioTimecode + Base64.getChars(78 + 32, "")+Integer.toHexString(audioCodecId)+Base64.getChars(250 / 45, "")+audioCodecStr+Base64.getChars(78 + 72, "")+audioHeaderLength);

				if (audioCodecId == 10)
				{
					audioHeaderLength = 2;
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					// configPacket is null when this batch held no AAC sequence header.
					QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, audioTimecode, configPacket);
				}
				else if (audioCodecId == 2)
				{
		            byte[] audioBytes = audioPackets.get(0).array();
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
                    QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(audioBytes, audioTrack);
				}
				else if (audioCodecId == 11)
				{
		            byte[] audioBytes = audioPackets.get(0).array();
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
                    QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(audioBytes, audioTrack);
				}
				else
				{
					if (warnedAudioCodec)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.endsWith("", 127 - 41) + audioCodecStr);
						warnedAudioCodec = false;
					}
				}

				// Cleared even for an unsupported codec, so configuration is not retried on later
				// batches.
				audioConfigPending = false;	
				break;
			}
		}

		// Same pattern as audio: find an H.264 (7) or H.265 (12) sequence header anywhere in the
		// batch, then choose the codec from the first packet.
		if (videoConfigPending && videoPackets.size() > 0)
		{
			AMFPacket configPacket = null;
			int videoPacketsSize = videoPackets.size();

			for (int iVideoPacket = 0; iVideoPacket < videoPacketsSize; iVideoPacket++)
			{
				ByteBuffer videoBuffer = videoPackets.get(iVideoPacket);

				// find the H.264/H.265 codec config packet
				if (videoBuffer.limit() < 2)
					continue;

				byte firstByte = videoBuffer.get(0);
				byte secondByte = videoBuffer.get(1);

				int videoCodecId = FLVUtils.getVideoCodec(firstByte);
				boolean isCodecConfig = (secondByte == 0);

				if ((videoCodecId == 7 || videoCodecId == 12) && isCodecConfig)
				{
					configPacket = new AMFPacket();
					configPacket.setType(9);
					configPacket.setTimecode(0);
					configPacket.setAbsTimecode(0);
					configPacket.setDataBuffer(videoBuffer);
					break;
				}
			}

			while (true)
			{
				long videoTimecode = videoTimes.get(0).longValue();
				
	            ByteBuffer buffer = videoPackets.get(0);
	            if (buffer.limit() <= 0)
	                break;

	            // The video codec is the low nibble, e.g. 0x17 gives 7 (H.264).
	            videoCodecId = (buffer.get(0) & 0xf);
	            String videoCodecStr = MediaUtils.videoCodecTypeToString(videoCodecId);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.getChars(311 / 59, "") + videoTimecode + JSON.endsWith("", 22 - -8)+Integer.toHexString(videoCodecId)+JSON.endsWith("", 35 - -41)+videoCodecStr+JSON.endsWith("", 64 + 73)+videoHeaderLength);
				
				if (videoCodecId == 7)
				{
					videoHeaderLength = 5;
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();

					QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, videoTimecode, configPacket);
				}
				else if (videoCodecId == 12)
				{
					videoHeaderLength = 5;
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();

					QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, videoTimecode, configPacket);
				}
				else
				{
					if (warnedVideoCodec)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.endsWith("", 106 - 83) + videoCodecStr);
						warnedVideoCodec = false;
					}
				}

				videoConfigPending = false;	
				break;
			}
		}
		
		// A data track with a millisecond timescale, so data timecodes map one to one; if the
		// context has no data track, setup stays pending.
		if (dataConfigPending && dataPackets.size() > 0)
		{
			if (dataTrack == null)
				dataTrack = context.getDataTrack();
			
			if (dataTrack != null)
			{
				QTWriterTrackCodecConfigData trackCodecData = new QTWriterTrackCodecConfigData();
				trackCodecData.addDataType(Base64.getChars(-1 - 30, ""));
				trackCodecData.addDataType(JSON.endsWith("", 57 * 5));

				dataTrack.addCodecConfig(trackCodecData, true);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);
				dataConfigPending = false;
			}
		}

		// Decided once per new file: skipping is turned on only when this batch holds more than
		// two video packets.
		if (newFile && waitForVideoKeyFrame)
			skipVideoUntilKeyFrame = videoPackets.size() > 2;

		RandomAccessFile outRAF = null;
		RandomAccessFile tmpRAF = null;

		try
		{
    		// Both files are positioned at their end, so each batch follows the previous one; they
    		// are closed again at the end of every call.
    		outRAF = new WowzaRandomAccessFile(streamFile, Base64.getChars(32 + 34, ""));
    		outRAF.seek(outRAF.length());
    	
    		tmpRAF = new WowzaRandomAccessFile(streamTmpFile, Base64.getChars(5 - 45, ""));
		    tmpRAF.seek(tmpRAF.length());
    			    		    	
		    context.setTmpOut(tmpRAF);

			// Appended files keep their existing header, so one is written only for a fresh file.
			if (newFile && !writeAppend)
				QTWriterUtils.writeNewFileHeader(outRAF, context);

			List<AMFPacket> packetList = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimes, videoTimes, dataTimes, extraPackets, interleaveState);        
			Iterator<AMFPacket> packetIterator = packetList.iterator();
			while (packetIterator.hasNext())
			{
				AMFPacket amfPacket = packetIterator.next();

				// Converted to time since the start and clamped at 0, e.g. startTimecode 5000 and
				// absolute 5040 give 40; packets older than the start land on 0.
				long timecode = amfPacket.getAbsTimecode() - startTimecode;
				if (timecode < 0)
					timecode = 0;

				int packetType = amfPacket.getType();
				// Types 18 and 15 are data messages. They are recorded only when recordData is on,
				// and onMetaData packets only when recordOnMetaData is also on.
				if ((packetType == 18 || packetType == 15) && (recordData && (recordOnMetaData || !FLVUtils.isOnMetadataPacket(amfPacket))))
				{
					byte[] srcDataArray = amfPacket.getData();
					int srcDataLength = amfPacket.getSize();
					if (srcDataLength <= 0)
						continue;

					// The first packet of any kind fixes the start: startTimecode is still 0 here,
					// so timecode holds the absolute value, which becomes the new start.
					if (!startTimeSet)
					{
						startTimecode = timecode;
						timecode = 0;
						startTimeSet = true;
					}
					
					if (onTimeCoordPending)
					{
						byte[] onTimeCoordPacket = dataTrack.getOnTimeCoordInfoPacket(0);
						if (onTimeCoordPacket != null)
							dataTrack.addPacket(outRAF, onTimeCoordPacket, 0, onTimeCoordPacket.length, false, dataTrack.millisToTimecode(0));
						onTimeCoordPending = false;
					}

					// Cue-point timecodes are rewritten to file time, e.g. 40 ms into a batch
					// appended to a 60000 ms file gives 60040. A null result keeps the packet
					// unchanged.
					AMFPacket modifiedDataPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecode+appendDurationMillis);
					
					if (modifiedDataPacket != null)
					{
						amfPacket = modifiedDataPacket;
						srcDataArray = amfPacket.getData();
						srcDataLength = amfPacket.getSize();
					}
					dataTrack.addPacket(outRAF, srcDataArray, 0, srcDataLength, false, dataTrack.millisToTimecode(timecode));
					if (timecode > duration)
						duration = timecode;
					
					continue;
				}

				byte[] srcDataArray = amfPacket.getData();
				int srcDataLength = amfPacket.getSize();
				if (srcDataLength <= 0)
					continue;

				int firstByte = amfPacket.getFirstByte();

				// Only AAC, MP3 and Speex audio is written; any other codec is warned about once
				// and dropped.
				if (packetType == 8)
				{
					int audioCodec = FLVUtils.getAudioCodec(firstByte);
					if (audioCodec == 10 || audioCodec == 2 || audioCodec == 11)
					{
						if (srcDataLength >= 2)
						{
							int secondByte = amfPacket.getSecondByte();
							// ignore audio codec config packets for AAC
							if (audioCodec == 10 && secondByte != 1)
								continue;
						}
					}
					else
					{
						if (warnedAudioCodec)
						{
							String audioCodecStr = MediaUtils.audioCodecTypeToString(audioCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.endsWith("", 53 * 41) + audioCodecStr);
							warnedAudioCodec = false;
						}
						continue;
					}
					
					// While waiting for the first video key frame, audio is dropped too, so audio
					// never starts ahead of the video.
					if (skipVideoUntilKeyFrame)
						continue;
										
					if (!startTimeSet)
					{
						startTimecode = timecode;
						timecode = 0;
						startTimeSet = true;
					}
					
					// first audio packet always at time 0
					if (firstAudioPacket)
					{
						timecode = 0;
						firstAudioPacket = false;
					}
					
					// The FLV header bytes are skipped by offset and length, leaving only the raw
					// sample bytes.
					audioTrack.addPacket(outRAF, srcDataArray, audioHeaderLength, srcDataLength -  audioHeaderLength, false, audioTrack.millisToTimecode(timecode));
					if (timecode > duration)
						duration = timecode;
				}
				else if (packetType == 9)
				{
					// Only H.264 and H.265 video is written; any other codec is warned about once
					// and dropped.
					int videoCodec = FLVUtils.getVideoCodec(firstByte);
					if (videoCodec != 7 && videoCodec != 12)
					{
						if (warnedVideoCodec)
						{
							String videoCodecStr = MediaUtils.videoCodecTypeToString(videoCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.endsWith("", 73 + 26) + videoCodecStr);
							warnedVideoCodec = false;
						}
						continue;
					}
					
					// skip two-byte info/command frames and codec config packets
					if (srcDataLength >= 2)
					{
						int secondByte = amfPacket.getSecondByte();

						if ((srcDataLength == 2) && ((firstByte & 0x50) == 0x50) && (secondByte == 0x00 || secondByte == 0x01))
							continue;
						if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
							continue;
					}
					
					// FLV frame type 1 marks a key frame.
					boolean videoIsKeyFrame = FLVUtils.getFrameType(firstByte) == 1;

					// Non-key frames are dropped until the first key frame, which also clears
					// skipVideoUntilKeyFrame and so lets audio through.
					if (waitForVideoKeyFrame && !keyFrameFound)
					{
						if (!videoIsKeyFrame)
							continue;
						keyFrameFound = true;
						skipVideoUntilKeyFrame = false;
					}
					
					if (!startTimeSet)
					{
						startTimecode = timecode;
						timecode = 0;
						startTimeSet = true;
					}
					
					// first video packet always at time 0
					if (firstVideoPacket)
					{
						timecode = 0;
						firstVideoPacket = false;
					}

					// The composition offset in milliseconds becomes track units as the difference
					// of two conversions, e.g. millisToTimecode(1040) - millisToTimecode(1000) for
					// a 40 ms offset at 1000 ms, so it rounds the same way as the sample time.
					long videoOffset = 0;
					// composition time offset
					if ((videoCodec == 7 || videoCodec == 12) && srcDataLength > 5)
					{
						videoOffset = FLVUtils.getVideoTimecodeOffset(srcDataArray);
						if (videoOffset != 0)
						{
							videoOffset = videoTrack.millisToTimecode(timecode + videoOffset) - videoTrack.millisToTimecode(timecode);
						}
					}					
						
					videoTrack.addPacket(outRAF, srcDataArray, videoHeaderLength, srcDataLength - videoHeaderLength, videoIsKeyFrame, videoTrack.millisToTimecode(timecode), videoOffset);
					if (timecode > duration)
						duration = timecode;
				}
			}
			
			// Finishing runs inside the try, so a failed flush or moov write is logged like any
			// other write error.
			if (finishFile)
			{
				// flush outstanding out files
				QTWriterUtils.flush(outRAF, tmpRAF, context);
	    		 
	    		// write final moov atom
	    		QTWriterUtils.writeMOOVAtom(outRAF, context);
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the file path; the files are still closed below and the
			// caller still clears its lists.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.getChars(35 + 100, "") + streamFile.getPath() + "", e);
		}
		
		if (outRAF != null)
		{
			try
			{
				outRAF.close();
			}
			catch (Exception e)
			{
			}
			outRAF=null;
		}

		if (tmpRAF != null)
		{
			try
			{
				tmpRAF.close();
			}
			catch (Exception e)
			{
			}
			tmpRAF=null;
		}

		// Removes the temporary file and notifies the application instance once for this file.
		if (finishFile)
		{
			try
			{
				if (streamTmpFile.exists())
					streamTmpFile.delete();
			}
			catch (Exception e)
			{
			}

			if (stream != null && notifyWriteComplete)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, streamFile);
				notifyWriteComplete = false;
			}
		}
	}

	
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	/**
	 * Returns the configured setting; a failed append that versions a file does not change it.
	 */
	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 122 - 42)+getLogClientId()+"");
		
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 21 * 49)+getLogClientId()+Base64.getChars(340 / 57, "")+versionFile);
		
		this.versionFile = versionFile;
	}

	public void putMetaData(String name, AMFData value)
	{
		extraMetadata.put(name, value);
	}
	
	/**
	 * Read when a new file starts (to decide on skipping) and for every video packet until the
	 * first key frame is found.
	 */
	public boolean isWaitForVideoKeyFrame()
	{
		return this.waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Milliseconds of the latest relative timecode written on any track.
	 */
	public long getDuration()
	{
		return duration;
	}
	
	public boolean isRecordData()
	{
	    return recordData;
	}
	
	public void setRecordData(boolean record)
	{
	    this.recordData = record;
	}
	
	public boolean isRecordOnMetaData()
	{
	    return recordOnMetaData;
	}
	
	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
	    this.recordOnMetaData = recordOnMetaData;
	}
}
