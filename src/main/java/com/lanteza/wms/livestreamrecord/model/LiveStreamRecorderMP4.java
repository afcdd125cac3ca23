/*
 * Records a live stream into MP4 files. A worker thread repeatedly calls work(), which runs under
 * writeLock, takes the stream's buffered AMF packets and picks a start point. It then filters and
 * times each audio, video and data packet and hands it to a per-track writer inside a
 * QTWriterContext. Media goes to an output file and a temporary file, which closeOutput flushes
 * together before writing the moov atom. Splits by size, duration, schedule or repeated timecode
 * regressions go through splitSegment, which closes the file, resets per-file state and opens the
 * next one; startRecording must run before work() can write anything.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> logClass = LiveStreamRecorderMP4.class;
	
	private RandomAccessFile outputRaf				= null;
	private RandomAccessFile tmpRaf					= null;
	private File tmpFile							= null;
	
	/**
	 * Absolute timecode of the packet the current file starts from; -1 means no start has been
	 * chosen yet, and each written timecode is the packet's absolute timecode minus this value.
	 */
	private long segmentStartTimecode				= -1L;
	/**
	 * While true, video packets are held back until a key frame arrives, so the file's first video
	 * sample is decodable; audio and data are not held back.
	 */
	private boolean firstPacketPending				= true;
	/**
	 * Sequence number of the last packet consumed; work() uses it to resume after that packet in
	 * the next batch, and -1 means start fresh.
	 */
	private long lastPacketSeq						= -1;
	/**
	 * Both counters feed the start-point search in work() and are not reset there, so the count of
	 * more than 20 media packets can build up across several calls.
	 */
	private int videoFrameCount						= 0;
	private int mediaPacketCount					= 0;
	
	private QTWriterContext writerContext			= null;
	private QTWriterContextTrack audioTrack			= null;
	private QTWriterContextTrack videoTrack			= null;
	private QTWriterContextTrack dataTrack			= null;
	
	private boolean audioConfigPending				= true;
	private boolean videoConfigPending				= true;
	private boolean dataConfigPending				= true;
	
	private boolean firstAudioPending				= true;
	private boolean firstVideoPending				= true;
	private boolean onTimeCoordPending				= true;
	
	private boolean sawVideo						= false;
	/**
	 * True means a warning is still due: each flag is cleared after its first log line, so a run
	 * of unsupported or out-of-order packets logs once until resetState sets it back.
	 */
	private boolean audioCodecWarned				= true;
	private boolean videoCodecWarned				= true;
	/**
	 * Bytes of FLV tag header stripped from each payload before writing; set to 5 for H.264/H.265
	 * and to 2 for AAC when the codec is first configured.
	 */
	private int videoHeaderLength					= 1;
	private int audioHeaderLength					= 1;
	
	private long appendDurationMillis				= 0;				// amount of time previously written to file on appended recording
	
	/**
	 * Makes the write-complete and segment-end notifications fire once per opened file: openOutput
	 * sets it and closeOutput clears it after notifying.
	 */
	private boolean notifyPending					= true;
	
	private boolean recordOnMetaData				= false;
	
	/**
	 * Type of the packet chosen as the segment start; if it was audio, the first audio sample is
	 * placed at time zero.
	 */
	private int lastPacketType;
	
	private long lastAudioTimecode					= -1L;
	private long lastVideoTimecode					= -1L;
	private long lastDataTimecode					= -1L;
	
	private int droppedAudioCount					= 0;
	private int droppedVideoCount					= 0;
	
	private boolean audioDropWarned					= true;
	private boolean videoDropWarned					= true;
	
	// used by MP3 and AAC calculations
	private byte[] mp3HeaderBytes					= null;
	private MP3HeaderData mp3HeaderData				= null;
	private AACFrame aacFrame						= null;
	
	/**
	 * Running sample counts used to predict the next audio timecode when calculated audio
	 * timecodes are on; -1 means no sample rate is known yet.
	 */
	private int aacSampleRate						= -1;
	private long aacExpectedTimecode				= -1;
	private int mp3SampleRate						= -1;
	private long mp3ExpectedTimecode				= -1;
	
	private boolean debugAacTiming					= false;
	private boolean debugMp3Timing					= false;
	
	/**
	 * Result of the most recent track write, checked after each packet so the worker stops on a
	 * failed write.
	 */
	private MediaWriterStatus lastWriteResult		= null;

	/**
	 * Recording can write only while both the output file and the temporary file are open.
	 */
	private final boolean isOpen()
	{
		return (outputRaf != null && tmpRaf != null);
	}
	
	/**
	 * Flushes the temporary file into the output and then writes the moov atom; both steps need
	 * writerContext, so callers close before resetState drops it. Each close and delete is guarded
	 * on its own, so one failure still lets the remaining steps run and the fields be nulled.
	 */
	private final void closeOutput()
	{
		synchronized(writeLock)
		{
			if (writerContext != null && outputRaf != null && tmpRaf != null)
			{
				QTWriterUtils.flush(outputRaf,tmpRaf,writerContext);
				QTWriterUtils.writeMOOVAtom(outputRaf,writerContext);
			}
			
			if (outputRaf != null)
			{
				try
				{
					outputRaf.close();
				}
				catch (Exception e)
				{
					setRecorderState(-1,e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.getChars(146/42, ""),e);				
				}
			}
			outputRaf=null;
			
			if (tmpRaf != null)
			{
				try
				{
					tmpRaf.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", 746/156),e);				
				}
			}
			tmpRaf=null;
			
			// The temporary file is only scratch space for this output and is removed once its
			// contents have been flushed.
			if (tmpFile != null)
			{					
				if (tmpFile.exists())
				{
					try
					{
						tmpFile.delete();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.getChars(94+25, ""),e);				
					}
				}
			}
			tmpFile=null;
			
			if (stream != null)
			{
				if (notifyPending)
				{
					stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(getFilePath()));
					notifySegmentEnd(this);
					notifyPending=false;
				}
			}
		}
	}
	
	/**
	 * Appending is honoured only when the target file already exists; otherwise a new file is
	 * started with a fresh header.
	 */
	private final void openOutput(File file,boolean append)
	{
		try
		{
			if (append)
				append=file.exists();
			
			notifyPending=true;
			writerContext = new QTWriterContext();
			writerContext.setOutPath(file.getAbsolutePath());			
			
			// The scratch file sits next to the output with a suffix, and any leftover from an
			// earlier run is deleted so stale data is not mixed in.
			tmpFile = new File(file.getAbsolutePath()+Base64.getChars(-2-(-41), ""));
			if (tmpFile.exists())
			{
				try
				{
					tmpFile.delete();
				}
				catch (Exception e) {}
			}
			
			outputRaf = new WowzaRandomAccessFile(file,JSON.endsWith("", 45*43));			
			tmpRaf = new WowzaRandomAccessFile(tmpFile,Base64.getChars(185/43, ""));
			writerContext.setTmpOut(tmpRaf);
			
			notifySegmentStart(this);
			
			if (outputRaf != null && tmpRaf != null)
			{																
				if (append)
				{
					// If the existing file cannot be loaded for appending, it is truncated to zero
					// length and rebuilt from a new header instead.
					if (QTWriterUtils.loadForAppend(outputRaf,tmpRaf,writerContext))
						appendDurationMillis=writerContext.getAppendDurationMillis();
					else
					{
						try
						{
							outputRaf.setLength(0);
						}
						catch (Exception e) {}
					}
				}
				
				if (!writerContext.isAppend())
					QTWriterUtils.writeNewFileHeader(outputRaf,writerContext);
				
				// Both files are positioned at their ends so track writes go after the header or
				// after the loaded content.
				outputRaf.seek(outputRaf.length());
				tmpRaf.seek(tmpRaf.length());
			}
			
			currentOutputFile=file.getAbsolutePath();
		}
		catch (Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.getChars(21-48, "")+file+Base64.getChars(51+13, ""),e);
		}
	}

	@Override
	public void onPublish()
	{
		debug(logClass,JSON.endsWith("", 87+121));
		
		// Resets all per-file state and then reopens the base file in append mode, so a
		// republished stream continues the same file when it exists.
		synchronized(writeLock)
		{
			resetState();
			openOutput(new File(baseFilePath),true);
		}				
	}

	/**
	 * Closes the current file first, because resetState drops the writer context that closing
	 * needs.
	 */
	@Override
	public void onUnPublish()
	{
		debug(logClass,Base64.getChars(42+56, ""));
		
		synchronized(writeLock)
		{
			closeOutput();
			resetState();			
		}
	}
	
	/**
	 * Only the quit request is made under writeLock. The wait loop runs outside it, because work()
	 * takes the same lock and could not finish while this thread held it.
	 */
	private final void stopWorker(boolean waitForStop)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		
		if (worker != null && waitForStop)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					setRecorderState(-1,e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.getChars(1545/221, ""),e);
				}
			}
		}
		
		setRecorderState(0);
	}
	
	/**
	 * Used when a schedule is invalid: it records the error in the recorder state and sets path,
	 * versioning, append and split flags, but opens no file and starts no worker.
	 */
	private final void prepareRecording(String recordingPath,boolean append,int recordNow,String error)
	{
		setRecorderState(-1,error);
		
		if (recordingPath == null)
			setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.endsWith("", 776/118), stream.getQueryStr()).getAbsolutePath());
		else
			setFilePath(recordingPath);
		
		currentOutputFile=new File(getFilePath()).getName();
		baseFilePath=currentOutputFile;
		setVersionFile(true);
		setAppendFile(append);
		// recordNow 1 turns splitting on timecode discontinuity on, 2 turns it off, and any other
		// value leaves the current setting.
		if (recordNow == 1)
			setSplitOnTcDiscontinuity(true);
		else if (recordNow == 2)
			setSplitOnTcDiscontinuity(false);			
	}

	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream,null,append,null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String recordingPath, boolean append)
	{
		startRecording(stream,recordingPath,append,null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String recordingPath, Map<String, Object> metaData, long segmentSize)
	{
		// Split type 2 means size-based segments, 3 duration, 1 schedule and 0 none, as checked in
		// work() and startRecording.
		splitType=2;
		setSegmentSize(segmentSize);
		setVersionFile(true);
		startRecording(stream,recordingPath,false,metaData,1);
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String recordingPath, Map<String, Object> metaData, long segmentDuration)
	{
		splitType=3;
		setSegmentDuration(segmentDuration);
		setVersionFile(true);
		startRecording(stream,recordingPath,false,metaData,1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String recordingPath, Map<String, Object> metaData,String segmentSchedule)
	{
		splitType=1;
		setVersionFile(true);		
		if (StringUtils.isEmpty(segmentSchedule))
		{
			WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", 25*55)+segmentSchedule+JSON.endsWith("", 35*9));
			this.prepareRecording(recordingPath, false, 1, contextStr+JSON.endsWith("", 9*59)+segmentSchedule+JSON.endsWith("", 641/191));
			return;
		}		
		
		CrontabEvent scheduleEvent = createSegmentSchedule(segmentSchedule, this, isDebug());		
		// An error field above -1 means the schedule could not be parsed; the recorder is then
		// left in the error state without recording.
		if (scheduleEvent.getErrorField() > -1)
		{
			WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.getChars(893/153, "")+scheduleEvent.getError());
			this.prepareRecording(recordingPath, false, 1, contextStr+Base64.getChars(41*39, "")+scheduleEvent.getError());
			return;
		}
		
		// The schedule's last run is marked before it starts, and recording begins right away on
		// the first segment.
		scheduleEvent.setLastRun();
		scheduleEvent.start();
		
		startRecording(stream,recordingPath,false,metaData,1);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String recordingPath, boolean append, Map<String, Object> metaData)
	{
		startRecording(stream,recordingPath,append,metaData,0);
	}
	
	/**
	 * Full start path shared by the other overloads: it tears down any earlier worker and file,
	 * resolves and optionally versions the path, opens the output and starts a daemon worker only
	 * if both files opened.
	 */
	@Override
	public void startRecording(IMediaStream stream, String recordingPath, boolean append, Map<String, Object> metaData,int recordNow)
	{
		try
		{
			// The previous worker is told to quit without waiting and its file is closed, so a
			// call made mid-recording still starts from a closed state.
			stopWorker(false);			
			worker=null;
			
			closeOutput();
			
			this.stream=stream;	
			this.setAppendFile(append);
			
			if (recordingPath == null)
				setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.endsWith("", 2+40), stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(recordingPath);
			debug(logClass,Base64.getChars(24-55, "")+getFilePath());
			setBaseFilePath(getFilePath());

			recordStartTime=DateTime.now();
						
			segmentNumber=0;
			
			// A client listener is added only when no streamRecorder owns this recorder; workStop
			// removes it.
			if (streamRecorder == null)
			{
				streamNotifier=new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
			
			segmentStartTimecode=-1L;
			firstPacketPending=true;
			lastPacketSeq=-1L;
			videoFrameCount=0;
			mediaPacketCount=0;
			
			if (recordNow == 1)
				setSplitOnTcDiscontinuity(true);
			else if (recordNow == 2)
				setSplitOnTcDiscontinuity(false);			
			
			boolean fileExists=false;
			
			File outputFile=new File(getFilePath());
							
			// An existing file is appended to only when append is requested, the file exists and
			// no segmenting is active; any split mode starts a new file.
			if (isAppendFile() && (outputFile.exists() && splitType == 0))																
				fileExists=true;
			
			if (!fileExists)
			{
				// Without versioning an existing file is deleted and overwritten; with versioning
				// a new name is generated whenever segments are used or the plain name is already
				// taken.
				if (!isVersionFile())
				{
					// delete old file if it exists
					try
					{
						outputFile.delete();
					}
					catch (Exception e) {}
				}
				else if (isVersionFile() && (splitType != 0 || (splitType == 0 && outputFile.exists())))
				{
					// The name comes from the owning streamRecorder's delegate unless simple
					// naming is requested; otherwise a local delegate, created on first use,
					// supplies it.
					if (streamRecorder != null && useSimpleFileVersionNaming == false)
						outputFile=new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));			
					else
					{
						if (fileVersionDelegate == null)
							fileVersionDelegate=new LiveStreamRecordFileVersionDelegate();
						outputFile=new File(fileVersionDelegate.getFilename(this));			
					}
					setFilePath(outputFile.getAbsolutePath());
				}
			}
			
			openOutput(outputFile,fileExists);
			file=outputFile;
			
			// A failed open leaves the error state that openOutput set and no worker running.
			if (isOpen())
			{
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}				
		}
		catch (Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.endsWith("", 503/146),e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			debug(logClass,JSON.endsWith("", 45*13)+getFilePath());
			
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
			
			// Blocks until the worker stops running before the reference is cleared.
			stopWorker(true);
			worker=null;
		}
		catch (Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.getChars(46+68, ""),e);
		}
	}
	
	/**
	 * Returns every per-file field to its starting value and drops writerContext and the tracks,
	 * so callers must close the output before this and open a new one afterwards.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			segmentStartTimecode=-1L;
			firstPacketPending=true;
			lastPacketSeq=-1L;
			videoFrameCount=0;
			mediaPacketCount=0;
			
			audioConfigPending=true;
			videoConfigPending=true;
			dataConfigPending=true;
			
			firstAudioPending=true;
			firstVideoPending=true;
			onTimeCoordPending=true;
			
			writerContext = null;
			audioTrack	= null;
			videoTrack	= null;
			dataTrack	= null;
			
			audioCodecWarned=true;
			videoCodecWarned=true;
			
			appendDurationMillis=0L;
			
			droppedAudioCount=0;
			droppedVideoCount=0;
			
			audioDropWarned=true;
			videoDropWarned=true;
			
			lastAudioTimecode=-1;
			lastVideoTimecode=-1;
			lastDataTimecode=-1;
						
			currentDuration=0;
			currentSize=0;		
			
			mp3HeaderBytes=null;
			mp3HeaderData=null;
			aacFrame=null;
			
			aacSampleRate=-1;
			aacExpectedTimecode=-1;
			mp3SampleRate=-1;
			mp3ExpectedTimecode=-1;
			
			lastWriteResult=null;
		}		
	}

	/**
	 * Final teardown: closes the current file and detaches the stream listener, if one was added,
	 * under writeLock.
	 */
	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeOutput();
			
			if (streamNotifier != null)
			{
				stream.removeClientListener(streamNotifier);
				streamNotifier=null;
			}
		}
	}
	
	/**
	 * Packets come from the stream's play buffer; the method is protected so a subclass can supply
	 * another source.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}
	
	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			try
			{
				setRecorderState(1);
				
				if (stream == null || !isOpen())
					return;
														
				List<AMFPacket> playPackets = getPlayPackets();
								
				if (playPackets == null)
					return;
					
				int pc = playPackets.size();
				
				if (pc != 0)
				{
					AMFPacket tmpPacket = null;
					tmpPacket=playPackets.get(0);
					long firstPacketSeq=tmpPacket.getSeq();
					// Index of the first unconsumed packet. For example, lastPacketSeq 104 with a
					// batch starting at seq 100 gives ps 5. A first call gives 0, and a buffer
					// that has moved past the last seq gives a negative result, which restarts at
					// 0.
					int ps=lastPacketSeq==-1 ? 0 : (int)(lastPacketSeq - firstPacketSeq+1);
					if (ps < 0)
						ps=0;
					if (ps < pc)
					{
						// try to find a key frame to start on
						if (segmentStartTimecode == -1)
						{
							// Scans from newest to oldest, so the most recent usable start is
							// chosen. That is the newest media packet when key-frame start is off,
							// otherwise the newest video key frame. If no video has been counted
							// and more than 20 media packets have, the newest audio packet is
							// used.
							for (int i=pc-1;i>=0;i--)
							{
								tmpPacket=playPackets.get(i);
								int packetType=tmpPacket.getType();
								if (packetType == 9 || packetType == 8)
								{
									mediaPacketCount++;
								
									if (!isStartOnKeyFrame())
									{
										ps=i;
										segmentStartTimecode = tmpPacket.getAbsTimecode();
										lastPacketType=tmpPacket.getType();
										break;
									}
									
									if (packetType == 9)
									{
										videoFrameCount++;
																	
										if (FLVUtils.isVideoKeyFrame(tmpPacket))
										{
											ps=i;
											segmentStartTimecode = tmpPacket.getAbsTimecode();
											lastPacketType=tmpPacket.getType();
											break;
										}
									}
									else
									{
										// Lets an audio-only stream start after 21 audio packets
										// instead of waiting for a key frame that never comes.
										if (videoFrameCount == 0 && mediaPacketCount > 20)
										{
											ps=i;
											segmentStartTimecode = tmpPacket.getAbsTimecode();
											lastPacketType=tmpPacket.getType();
											break;
										}
									}
								}
							}
						}
						
						// If no start was found, lastPacketSeq is unchanged, so the same packets
						// are scanned again on the next call.
						if (segmentStartTimecode >= 0)
						{
							for (int i=ps; i<pc; i++)
							{
								tmpPacket = playPackets.get(i);
								
								int packetType=tmpPacket.getType();
								
								// The sequence is recorded before any skip or break, so a skipped
								// or dropped packet counts as consumed and the next batch resumes
								// after it.
								lastPacketSeq=tmpPacket.getSeq();										
								
								byte[] packetData = tmpPacket.getData();
								int packetDataLength = tmpPacket.getSize();
																				
								if (packetType == 9)
									sawVideo=true;												
								
								// Types 18 and 15 are the data packets written to the data track;
								// they are skipped entirely unless data recording is enabled.
								if ((packetType == 18 || packetType == 15) && !isRecordData())
									continue;
								
								if (packetDataLength <= 0)
									continue;																
								
								int headerByte0=tmpPacket.getFirstByte();
								
								boolean writePacket=true;
								
								if (firstPacketPending && packetType == 9)
								{
									writePacket=false;
									if (FLVUtils.isVideoKeyFrame(tmpPacket))
									{
										writePacket=true;
										firstPacketPending=false;
									}
								}
								
								if (packetType == 9 && packetDataLength >= 2)
								{
									
									int headerByte1=tmpPacket.getSecondByte();
									
									// Two-byte video packets whose first byte has both 0x50 bits
									// set and whose second byte is 0 or 1 carry no frame and are
									// not written.
									if (packetDataLength == 2 && (headerByte0 & 0x50) == 0x50 && (headerByte1 == 0 || headerByte1 == 1))											
										writePacket=false;
									
									int videoCodecType=FLVUtils.getVideoCodec(headerByte0);
									// Codec configuration packets are not written as samples; the
									// track's configuration is taken from the stream when the
									// codec is first seen instead.
									if (FLVUtils.isVideoCodecConfig(headerByte0, headerByte1))
										writePacket=false;
								}
								
								if (packetType == 8 && packetDataLength >= 2)
								{
									int headerByte1=tmpPacket.getSecondByte();
									int audioCodecType=FLVUtils.getAudioCodec(headerByte0);										
									if (audioCodecType == 10 && headerByte1 != 1)	// skip AAC decoder config
										writePacket=false;
								}
																						
								if (packetType == 8)
								{																	
									// A packet older than the last written one of its kind ends
									// this batch. Its sequence is already recorded, so it is in
									// effect dropped and counted toward the discontinuity check
									// below.
									if (lastAudioTimecode >= 0 && tmpPacket.getAbsTimecode() < lastAudioTimecode)
									{
										if (audioDropWarned)
										{
											WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", -32-10)+tmpPacket.getAbsTimecode()+"" +lastAudioTimecode);
											audioDropWarned=false;
										}
										droppedAudioCount++;
										break;
									}
								}
								else if (packetType == 9)
								{
									if (lastVideoTimecode >= 0 && tmpPacket.getAbsTimecode() < lastVideoTimecode)
									{
										if (videoDropWarned)
										{
											WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", 13+86)+tmpPacket.getAbsTimecode()+"" +lastVideoTimecode);
											videoDropWarned=false;
										}
										droppedVideoCount++;
										break;
									}
								}
								else if (packetType == 18 || packetType == 15)
								{
									if (lastDataTimecode >= 0 && tmpPacket.getAbsTimecode() < lastDataTimecode)
										break;
								}
								
								if (!writePacket)
									continue;								
								
								// Example: a segment start of 50000 and a packet at 52340 give
								// 2340 ms in the file.
								long timecode = tmpPacket.getAbsTimecode() - segmentStartTimecode;
								
								if (timecode < 0)				// happens at the beginning sometimes as we wait for a key frame
									continue;								
								
								currentDuration=timecode;
								// Estimates the size after this packet as the file's current
								// length plus the packet size.
								currentSize=file.length()+tmpPacket.getSize();
								
								// Example: a segment size of 10000000, a 9999000-byte file and a
								// 2000-byte packet set splitNow. A duration split triggers once
								// the in-file time reaches the segment duration. The split itself
								// waits for a suitable packet below.
								if (!splitNow)
								{
									switch (splitType)
									{
									case 2:
										if (file.length()+tmpPacket.getSize() > getSegmentSize())
											splitNow=true;								
										break;
									case 3:
										if (timecode >= getSegmentDuration())
											splitNow=true;
										break;
									default:
										break;									
									}
								}

								if (packetType == 8)
								{
									lastAudioTimecode=tmpPacket.getAbsTimecode();
									droppedAudioCount=0;
									
									int audioCodecType=FLVUtils.getAudioCodec(headerByte0);
									// Only AAC (10), MP3 (2) and Speex (11) are written, matching
									// the codec configs used below; other audio is skipped with
									// one warning.
									if (!(audioCodecType == 10 || audioCodecType == 2 || audioCodecType == 11))																						
									{
										if (audioCodecWarned)
										{
											String codecName=MediaUtils.audioCodecTypeToString(audioCodecType);
											WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.getChars(61*43, "")+codecName);
											audioCodecWarned=false;
										}
										continue;
									}
										
									if (splitNow)
									{
										if (!sawVideo)						// don't split on audio if video is available
										{		
											debug(logClass,Base64.getChars(21+34, "")+timecode+JSON.endsWith("", 21*45)+file.getName()+Base64.getChars(30-(-55), "")+file.length()+JSON.endsWith("", 335/80)+packetDataLength);
											// The audio track's last duration entry is closed at
											// this timecode before the file is switched.
											audioTrack.setLastSTTSAdded(audioTrack.millisToTimecode(timecode));
											splitSegment(tmpPacket,true);
										}
									}
									
									// On a file's first audio packet the track is fetched from the
									// context and configured from the stream for AAC, or from this
									// packet for MP3 and Speex.
									if (audioConfigPending)
									{
										if (audioCodecType == 10)
										{									
											audioHeaderLength=2;
											if (audioTrack == null)
												audioTrack = writerContext.getAudioTrack();
											QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, tmpPacket.getAbsTimecode());
										}
										else if (audioCodecType == 2)
										{										
											if (audioTrack == null)
												audioTrack = writerContext.getAudioTrack();	
											QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packetData,audioTrack);
										}
										else if (audioCodecType == 11)
										{									
											if (audioTrack == null)
												audioTrack = writerContext.getAudioTrack();	
											QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(packetData,audioTrack);
										}
										audioConfigPending=false;
									}
									
									// If the segment started on an audio packet, the first audio
									// sample is placed at zero.
									if (firstAudioPending)
									{
										if (lastPacketType == 8)
											timecode=0;
										firstAudioPending = false;
									}
									
									// The expected timecode advances by each frame's sample count;
									// a gap of more than 1 ms from the packet's timecode resets
									// the prediction and shifts timecode by the difference. MP3 at
									// 44100 Hz: a packet at 1000 ms sets 44100 samples. The next
									// 1152-sample frame predicts round(45252*1000/44100)=1026 ms,
									// and a packet at 1030 ms gives delta 4, adding 4 to timecode.
									if (isUseCalculatedAudioTimecodes())
									{
										if (packetDataLength >= 5 && audioCodecType == 2)
										{
											if (mp3HeaderBytes == null)
											{
												mp3HeaderBytes=new byte[4];
												mp3HeaderData=new MP3HeaderData();
											}
											// The four bytes after the one-byte FLV audio header
											// hold the MP3 frame header, from which the sample
											// rate and samples per frame are decoded.
											System.arraycopy(tmpPacket.getData(), 1, mp3HeaderBytes, 0, 4);
											
											int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
											if (header != 0)
											{
												MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
												int sampleCount=MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
												int sampleRate=MP3BufferedDecoder.frequency(mp3HeaderData);
												if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
												{
													mp3SampleRate = sampleRate;
													mp3ExpectedTimecode=Math.round(((double)tmpPacket.getAbsTimecode()*(double)mp3SampleRate)/1000);
												}
												else
												{
													mp3ExpectedTimecode+=sampleCount;
													long etc=Math.round(((double)mp3ExpectedTimecode * 1000)/(double)mp3SampleRate);
													int delta=(int)Math.abs(etc - tmpPacket.getAbsTimecode());
													
													if (debugMp3Timing)
														System.out.println(Base64.getChars(1009/160, "")+delta+JSON.endsWith("", 29*45)+etc+""+tmpPacket.getAbsTimecode()+""+mp3SampleRate);
														
													if (delta > 1)
													{
														mp3ExpectedTimecode = Math.round(((double)tmpPacket.getAbsTimecode()*(double)mp3SampleRate)/1000);
														long origTimecode = timecode;
														timecode += tmpPacket.getAbsTimecode()-etc;
														
														if (debugMp3Timing)
														{
															System.out.println(JSON.endsWith("", 25-(-3))+origTimecode+Base64.getChars(113+95, "")+timecode);
															System.out.println(JSON.endsWith("", 31*37)+mp3ExpectedTimecode);
														}
													}
												}
											}
										}
										else if (audioCodecType == 10 && audioTrack.getCodecConfigCount() > 0)
										{
											aacFrame = ((QTWriterCodecConfigAAC)audioTrack.getCodecConfigs().get(audioTrack.getCodecConfigCount()-1)).getAACCodecConfigInfo();
																								
											if (aacFrame != null)
											{
												if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
												{
													aacSampleRate = aacFrame.getSampleRate();
													aacExpectedTimecode=Math.round(((double)tmpPacket.getAbsTimecode()*(double)aacSampleRate)/1000);
												}
												else
												{
													aacExpectedTimecode+=aacFrame.getSampleCount();
													long etc=Math.round(((double)aacExpectedTimecode * 1000)/(double)aacSampleRate);
													int delta=(int)Math.abs(etc - tmpPacket.getAbsTimecode());
													
													if (debugAacTiming)
														System.out.println(Base64.getChars(261/52, "")+delta+Base64.getChars(362/76, "")+etc+""+tmpPacket.getAbsTimecode()+""+aacSampleRate);
														
													if (delta > 1)
													{
														aacExpectedTimecode = Math.round(((double)tmpPacket.getAbsTimecode()*(double)aacSampleRate)/1000);
														long origTimecode = timecode;
														timecode += tmpPacket.getAbsTimecode()-etc;
														
														if (debugAacTiming)
														{
															System.out.println(JSON.endsWith("", 77+79)+origTimecode+JSON.endsWith("", 851/198)+timecode);
															System.out.println(Base64.getChars(-43-16, "")+aacExpectedTimecode);
														}
													}
												}
											}
										}
									}
									
									// The FLV audio header bytes are skipped, so only the codec
									// payload is stored.
									lastWriteResult=audioTrack.addPacket(outputRaf, packetData, audioHeaderLength, packetDataLength-audioHeaderLength, false, audioTrack.millisToTimecode(timecode));
								}
								else if (packetType == 18 || packetType == 15)
								{																					
									lastDataTimecode=tmpPacket.getAbsTimecode();
									
									// The data track is configured once per file with two data
									// types, sample type 3 and a timescale of 1000 units per
									// second, so its times are in milliseconds.
									if (dataConfigPending)
									{
										if (dataTrack == null)
											dataTrack=writerContext.getDataTrack();
										
										if (dataTrack != null)
										{
											QTWriterTrackCodecConfigData dataConfig = new QTWriterTrackCodecConfigData();
											dataConfig.addDataType(Base64.getChars(-47-12, ""));
											dataConfig.addDataType(Base64.getChars(52+64, ""));
											dataTrack.addCodecConfig(dataConfig,true);
											dataTrack.setSampleType(3);
											dataTrack.setTimescale(1000L);
											dataConfigPending=false;
										}
									}
									
									// write blank on time cue point first
									if (onTimeCoordPending)
									{
										byte[] bytes = dataTrack.getOnTimeCoordInfoPacket(0.0);
										if (bytes != null)
										{
											lastWriteResult=dataTrack.addPacket(outputRaf, bytes, 0, bytes.length, false, dataTrack.millisToTimecode(0L));
											// A failed cue write ends the batch with the flag
											// still set, so the blank cue is tried again first.
											if (!lastWriteResult.isSuccess())
												break;
										}
										onTimeCoordPending=false;
									}
									
									// The cue point's embedded time includes time already in an
									// appended file: 60000 ms previously written and a packet at
									// 5000 ms give 65000.
									AMFPacket newPacket=FLVUtils.updateOnCuePointTimecode(tmpPacket,timecode+appendDurationMillis);
									if (newPacket != null)
									{
										tmpPacket=newPacket;
										packetData=tmpPacket.getData();
										packetDataLength=tmpPacket.getSize();
									}
									
									lastWriteResult=dataTrack.addPacket(outputRaf, packetData, 0, packetDataLength, false, dataTrack.millisToTimecode(timecode));
								}
								else if (packetType == 9)
								{									
									lastVideoTimecode=tmpPacket.getAbsTimecode();
									droppedVideoCount=0;									
									
									int videoCodecType=FLVUtils.getVideoCodec(headerByte0);									
									// Only H.264 (7) and H.265 (12) are written; other video
									// codecs are skipped with one warning.
									if (!(videoCodecType == 7 || videoCodecType == 12))
									{
										if (videoCodecWarned)
										{
											String codecName=MediaUtils.videoCodecTypeToString(videoCodecType);
											WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.getChars(14-(-2), "")+codecName);
											videoCodecWarned=false;
										}
										continue;
									}									
									
									boolean keyFrame = FLVUtils.isVideoKeyFrame(tmpPacket);
									// Video splits happen only on key frames, so each new file
									// opens with a decodable frame; before the switch, the audio
									// track's end is aligned to the next audio packet in the
									// batch.
									if (keyFrame)
									{
										if (splitNow)
										{									
											debug(logClass,Base64.getChars(591/142, "")+timecode+Base64.getChars(627/94, "")+file.getName()+JSON.endsWith("", -46+61)+file.length()+Base64.getChars(-20-8, "")+packetDataLength);
											videoTrack.setLastSTTSAdded(videoTrack.millisToTimecode(timecode));
											alignTrackTimecode(audioTrack,i,playPackets);
											splitSegment(tmpPacket,true);
										}
									}
										
									if (videoConfigPending)
									{
										if (videoCodecType == 7)
										{
											videoHeaderLength=5;
											if (videoTrack == null)
												videoTrack = writerContext.getVideoTrack();
											QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, tmpPacket.getAbsTimecode());
										}
										else if (videoCodecType == 12)
										{
											videoHeaderLength=5;
											if (videoTrack == null)
												videoTrack = writerContext.getVideoTrack();									
											QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, tmpPacket.getAbsTimecode());
										}									
										videoConfigPending=false;
									}
																	
									if (firstVideoPending)
									{
										if (isMoveFirstVideoFrameToZero())
											timecode=0;
										firstVideoPending=false;
									}
									
									// The composition offset from the FLV header is converted as
									// the difference of two converted timecodes, so it is rounded
									// on the same grid as the sample time. Packets of 5 bytes or
									// less have no offset to read.
									long ctsOffset=0;
									if ((videoCodecType == 7 || videoCodecType == 12) && packetDataLength > 5)
									{
										long offset = FLVUtils.getVideoTimecodeOffset(packetData);
										if (offset != 0)
											ctsOffset=videoTrack.millisToTimecode(timecode + offset) - videoTrack.millisToTimecode(timecode);
									}																							

									lastWriteResult=videoTrack.addPacket(outputRaf, packetData, videoHeaderLength, packetDataLength-videoHeaderLength, keyFrame, videoTrack.millisToTimecode(timecode),ctsOffset);									
								}
								
								// A failed write puts the recorder in the error state and asks the
								// worker to quit; the rest of this batch is still processed.
								if (!lastWriteResult.isSuccess())
								{
									setRecorderState(-1,lastWriteResult.getException().toString());
									
									WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.getChars(47*49, "")+getStreamName()+JSON.endsWith("", 39+114)+getCurrentFile(),lastWriteResult.getException());
									worker.quit();
								}
							}
						}
						
						// More than 10 dropped audio or video packets since the last written one
						// count as a timecode discontinuity. Timecode tracking is cleared, and
						// splitSegment either starts a new segment or, with discontinuity
						// splitting off, reopens the same file to append, measuring later packets
						// from this packet's timecode.
						if (droppedAudioCount > 10 || droppedVideoCount > 10)
						{					
							WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.getChars(29*41, "")+droppedAudioCount+""+droppedVideoCount+Base64.getChars(63*55, ""));						
							droppedAudioCount=0;
							droppedVideoCount=0;
							
							droppedAudioCount=0;
							droppedVideoCount=0;
							audioDropWarned=true;
							videoDropWarned=true;
							lastAudioTimecode=-1;
							lastVideoTimecode=-1;
							lastDataTimecode=-1;
							
							WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 54+56)+contextStr+Base64.getChars(67+4, ""));
							this.splitSegment(tmpPacket,isSplitOnTcDiscontinuity());
						}
					}
				}						
			}
			catch (Exception e)
			{							
				setRecorderState(-1,e.toString());
				WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.getChars(15+53, "")+getStreamName()+JSON.endsWith("", 778/177)+getCurrentFile(),e);
				worker.quit();
			}
		}
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

	/**
	 * Closes and resets, then restores lastPacketSeq so the worker keeps consuming after the
	 * current packet. firstPacketPending is cleared because the split packet becomes the start.
	 * With newSegment, the segment number advances, a versioned name is taken and any file of that
	 * name is deleted; without it, the same file is reopened to append. Later packets are timed
	 * from the split packet's absolute timecode.
	 */
	private final void splitSegment(AMFPacket tmpPacket, boolean newSegment)
	{
		long lastSeq=lastPacketSeq;
		closeOutput();
		resetState();													
		firstPacketPending=false;
		lastPacketSeq=lastSeq;
		
		if (newSegment)
		{
			segmentNumber++;
						
			if (streamRecorder != null)
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
			else
			{
				if (fileVersionDelegate == null)
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(fileVersionDelegate.getFilename(this));
			}
	
			setFilePath(file.getAbsolutePath());
			debug(logClass,JSON.endsWith("", -27-(-6))+MutableDateTime.now().toString(CrontabEvent.DT_FORMAT)+Base64.getChars(3*53, "")+getFilePath());
			
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					setRecorderState(-1,e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", 43-(-11))+e);
				}
			}
		}
		
		openOutput(file,!newSegment);
		
		segmentStartTimecode=tmpPacket.getAbsTimecode();				
		splitNow=false;			
	}

	/**
	 * Track type 1 searches from packetIdx for the next audio packet and type 0 for the next video
	 * packet; type 2 and a null track do nothing. The first match sets the track's last duration
	 * entry from its time relative to the segment start, e.g. a start of 50000 and audio at 60020
	 * give 10020 ms; with no match nothing changes.
	 */
	private final void alignTrackTimecode(QTWriterContextTrack track, int packetIdx,List<AMFPacket> playPackets)
	{
		int timecodeType=-1;
		
		if (track != null)
		{
			if (track.getTrackType() == 1)
				timecodeType=8;
			
			if (track.getTrackType() == 0)
				timecodeType=9;
	
			if (track.getTrackType() == 2)
				return;										
	
			int pc = playPackets.size();
			
			for (int i=packetIdx;i<pc;i++)
			{
				AMFPacket tmpPacket = playPackets.get(i);
				if (timecodeType == tmpPacket.getType())
				{
					track.setLastSTTSAdded(track.millisToTimecode(tmpPacket.getAbsTimecode()-segmentStartTimecode));
					return;
				}
			}
		}
	}
}
